#!/usr/bin/env bash
# Maven cannot use AARs: unzip each one's classes onto the class path and let
# Debian's aapt build R.java and target/resources.ap_ from all their resources.
# Run by exec-maven-plugin at generate-sources, from the project root.
set -euo pipefail
shopt -s nullglob   # an AAR without libs/, or no test-only AARs, is fine

T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=nl.selvoto.travelguide
LIB_PKGS=android.support.v7.appcompat:android.support.design:android.support.compat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.mediacompat:android.support.transition:com.google.maps.android:se.emilsjolander.stickylistheaders

res_args=(-S src/main/res)

# unpack <folder under target/aar> <class folder>: classes in, res/ noted
unpack() {
  local aar dir
  for aar in "$T/aar/$1"/*.aar; do
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x META-INF/MANIFEST.MF; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
  done
}

mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
unpack main "$T/classes"
res_main=("${res_args[@]}")
unpack test "$T/test-classes"   # test-only AARs (androidx.test:monitor, ...)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_main[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --custom-package "$PKG" \
  --extra-packages "$LIB_PKGS" \
  -F "$T/resources.ap_"
