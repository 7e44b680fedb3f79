/*
 * An empty VOD class, apart from the channel Stream in models.
 */
package ua.lormelor.common.models.vod;

public class Stream {
}
