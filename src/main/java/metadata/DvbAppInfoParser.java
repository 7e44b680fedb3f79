/*
 * Decodes a DVB application information table section into metadata. It yields one AppInfoTable
 * entry per application whose descriptors give both a base URL and a path. The base comes from a
 * tag 0x02 descriptor with protocol id 3, and the path from a tag 0x15 descriptor. decode checks
 * the first byte. parseMetadata then walks the application loop and, inside each application, its
 * descriptor loop, reading fixed-width fields with a ParsableBitArray.
 */
package metadata;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.dvbsi.AppInfoTable;
import com.google.android.exoplayer2.metadata.dvbsi.AppInfoTableDecoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import java.nio.charset.StandardCharsets;

import com.google.android.exoplayer2.util.ParsableBitArray;

import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.SimpleMetadataDecoder;

/**
 * Decodes application information table sections into metadata.
 */
public final class DvbAppInfoParser extends SimpleMetadataDecoder {
  @Override
  protected Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer) {
    // get() advances the buffer, but the bit array is built from the backing array from index 0,
    // so parsing starts again at this first byte. Any other first byte yields null.
    if (buffer.get() == AppInfoTableDecoder.APPLICATION_INFORMATION_TABLE_ID) {
      return parseMetadata(new ParsableBitArray(buffer.array(), buffer.limit()));
    }
    return null;
  }

  private static Metadata parseMetadata(ParsableBitArray sectionData) {
    sectionData.skipBits(12);
    int fullSectionLength = sectionData.readBits(12);
    // The length counts bytes after this field, and subtracting 4 keeps the section's last four
    // bytes out of the application loop. E.g. byte position 3 and length 100 give sectionEnd 99.
    int sectionEnd = sectionData.getBytePosition() + fullSectionLength - 4;
    sectionData.skipBits(44);
    int loopLength = sectionData.readBits(12);
    // Common descriptor bytes are skipped without being read.
    sectionData.skipBytes(loopLength);
    sectionData.skipBits(16);

    ArrayList<Metadata.Entry> entries = new ArrayList<>();
    while (sectionData.getBytePosition() < sectionEnd) {
      sectionData.skipBits(48);
      int controlCode = sectionData.readBits(8);
      sectionData.skipBits(4);
      int descriptorsLoopLength = sectionData.readBits(12);
      int descriptorsEnd = sectionData.getBytePosition() + descriptorsLoopLength;
      String urlBase = null;
      String urlPath = null;

      while (sectionData.getBytePosition() < descriptorsEnd) {
        int descriptorTag = sectionData.readBits(8);
        int descriptorLength = sectionData.readBits(8);
        int descriptorDataStart = sectionData.getBytePosition();
        int descriptorEnd = descriptorDataStart + descriptorLength;
        if (descriptorTag == 0x02) {
          int protocolId = sectionData.readBits(16);
          sectionData.skipBits(8);
          if (protocolId == 3) {
            // Only the last base URL read is kept; extension entries are skipped by their lengths.
            while (sectionData.getBytePosition() < descriptorEnd) {
              int urlLength = sectionData.readBits(8);
              urlBase = sectionData.readBytesAsString(urlLength, StandardCharsets.US_ASCII);
              int urlExtensionCount = sectionData.readBits(8);
              for (int i = 0; i < urlExtensionCount; i++) {
                int extensionByteLength = sectionData.readBits(8);
                sectionData.skipBytes(extensionByteLength);
              }
            }
          }
        } else if (descriptorTag == 0x15) {
          urlPath = sectionData.readBytesAsString(descriptorLength, StandardCharsets.US_ASCII);
        }
        // Jumping to the descriptor's end skips unknown tags and realigns after a descriptor that
        // was only partly read.
        sectionData.setPosition(descriptorEnd * 8);
      }
      sectionData.setPosition(descriptorsEnd * 8);
      // Both parts must come from the same application's descriptors, e.g. base x/ and path y give
      // x/y.
      if (urlBase != null && urlPath != null) {
        entries.add(new AppInfoTable(controlCode, urlBase + urlPath));
      }
    }
    // Returns null rather than empty metadata when no application qualified.
    return !entries.isEmpty() ? new Metadata(entries) : null;
  }
}
