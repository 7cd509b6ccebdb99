#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, run by exec-maven-plugin.
#   main: unpack the AARs that pom.xml copied to target/aars: their classes into target/classes,
#         their res/ into the aapt run that packages the app's manifest, resources and assets into
#         target/app.ap_ and writes the libraries' R classes to target/generated-sources/r.
#   test: unpack the test AARs into target/test-classes and point Robolectric at target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target

unpack() { # $1 = folder of AARs, $2 = classes folder
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}

case "$1" in
main)
  mkdir -p "$target/classes"
  unpack "$target/aars" "$target/classes"
  res=() packages=()
  for dir in "$target"/aars/*/; do
    [ ! -s "$dir/R.txt" ] || packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    [ -d "$dir/res" ] || continue
    # aapt1 takes neither <id name=".."/> nor android:lStar (API 31, above framework-res).
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
  done
  assets=()
  [ -d src/main/assets ] && assets=(-A src/main/assets)
  rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
  extra=$(IFS=:; echo "${packages[*]:1}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_" \
    -J "$target/generated-sources/r" --custom-package "${packages[0]}" --extra-packages "$extra"
  ;;
test)
  mkdir -p "$target/test-classes/com/android/tools"
  unpack "$target/test-aars" "$target/test-classes"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torralia.button
EOF
  ;;
esac
