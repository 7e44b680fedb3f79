#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of every unpacked AAR on the class
# path, makes the R classes and the resource table with Debian's aapt, and writes Robolectric's
# test_config.properties. Argument: the build directory (target/).
set -euo pipefail
target=$(cd "$1" && pwd)
root=$(cd "$(dirname "$0")/.." && pwd)
aars="$target/aar"
classes="$target/classes"
gen="$target/generated-sources/r"
mkdir -p "$classes" "$gen"

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "$framework is missing: apt-get install -y android-framework-res" >&2; exit 1; }

# Each AAR unpacked once into target/aar/<name>; its classes (classes.jar, libs/*.jar) into target/classes.
for file in "$target"/aar-files/*.aar; do
  dir="$aars/$(basename "$file" .aar)"
  if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -o -q "$file" -d "$dir"
    # Debian's aapt (Android 10) reads ids declared as <item type="id">, not as <id>, and framework
    # attributes in a styleable without a format of their own.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # Kotlin finds top-level functions (e.g. Lifecycle.coroutineScope) through META-INF/*.kotlin_module.
      [ -f "$jar" ] && unzip -o -q "$jar" -x 'META-INF/*' -d "$classes" && { unzip -o -q "$jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true; }
    done
  fi
done

# Resources: the app's first (it wins), then each AAR's; one R per library package.
args=(-S "$root/src/main/res")
packages=(ua.lormelor.common butterknife)
for dir in "$aars"/*/; do
  # The old support library (material-dialogs' own dependency) clashes with androidx's attributes: its
  # classes stay on the class path, its R comes from the same names in androidx's resources.
  case "$dir" in */com.android.support.*|*/android.arch.*) ;; *) [ -d "$dir/res" ] && args+=(-S "$dir/res") ;; esac
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
  $( [ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets" ) --auto-add-overlay --extra-packages "$extra" \
  -I "$framework" -F "$target/app.ap_"

# Robolectric finds the app's resources through this class-path file.
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=ua.lormelor.androidtv.old
EOF
