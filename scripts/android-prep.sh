#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; the pom runs this at generate-sources.
#  1. unpacks each AAR that copy-dependencies put in target/aar-files/{main,test} and puts the
#     classes of its classes.jar into target/classes (main) or target/test-classes (test);
#  2. links the app's, Capacitor's and every AAR's resources with the assets into
#     target/resources.ap_ (what Robolectric loads) and writes R.java for every package.
# Needs Debian's aapt and android-framework-res.
set -euo pipefail

BASEDIR=${1:?basedir}
TARGET=${2:?target dir}
CAP="$BASEDIR/node_modules/@capacitor/android/capacitor/src/main"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }

unpack_aars() { # $1 = main|test, $2 = class output dir
  local stage="$TARGET/aar-classes-$1"
  rm -rf "$stage"; mkdir -p "$stage" "$2"
  for f in "$TARGET/aar-files/$1"/*.aar; do
    local d="$TARGET/aar/$1/$(basename "$f" .aar)"
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    [ -e "$d/classes.jar" ] && (cd "$stage" && jar xf "$d/classes.jar")
  done
  rm -rf "$stage/META-INF"
  cp -r "$stage/." "$2/"
}
rm -rf "$TARGET/aar"
unpack_aars main "$TARGET/classes"
unpack_aars test "$TARGET/test-classes"

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
res_args=(-S "$BASEDIR/src/main/res" -S "$CAP/res")
extra=("$(pkg_of "$CAP/AndroidManifest.xml")")
for aar in "$TARGET"/aar/main/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt knows no aapt2 shorthand <id name="x"/>
    find "$aar/res" -path '*/values*/*.xml' -exec \
      sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "${aar%/}/res")
    extra+=("$(pkg_of "$aar/AndroidManifest.xml")")
  fi
done

rm -rf "$TARGET/assets" "$TARGET/generated-sources/r"
mkdir -p "$TARGET/assets" "$TARGET/generated-sources/r"
cp -r "$CAP/assets/." "$BASEDIR/src/main/assets/." "$TARGET/assets/"

aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${res_args[@]}" \
  -A "$TARGET/assets" -J "$TARGET/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$TARGET/resources.ap_"
