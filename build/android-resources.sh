#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before javac: puts each AAR's classes on the class
# path, merges the library manifests into the app's, and runs Debian's aapt to make R and the
# binary resource apk that Robolectric reads.
# Arguments: project dir, build dir (target), class path of the manifest merger.
set -euo pipefail
base=$1; target=$2; merger_cp=$3
framework=/usr/share/android-framework-res/framework-res.apk
aar=$target/aar

explode() { # scope (main|test), classes dir
  local scope=$1 classes=$2 f name dir
  mkdir -p "$aar/$scope" "$classes"
  for f in "$target/aars/$scope"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar); dir=$aar/$scope/$name
    [ -d "$dir" ] && [ "$dir" -nt "$f" ] && [ -e "$classes/.aar-$name" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$f" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d "$classes"
    done
    touch "$classes/.aar-$name"
    [ -d "$dir/res" ] && clean_res "$dir/res"
  done
}

clean_res() { # rewrites aapt2-era XML in a library's res into what aapt v1 reads
  local res=$1 d
  for d in "$res"/*; do
    case "$(basename "$d")" in
      *-v[3-9][0-9]|*-v[3-9][0-9]-*) rm -rf "$d" ;;
    esac
  done
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
  find "$res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

explode main "$target/classes"
explode test "$target/test-classes"

# Manifest: the app's, merged with every library's, as the Android build does.
libs=() ; packages=() ; resdirs=()
for dir in "$aar"/main/*; do
  m=$dir/AndroidManifest.xml
  [ -e "$m" ] && libs+=("$m")
  if [ -d "$dir/res" ]; then
    resdirs+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
    # R for a library only where its classes read their own R
    if [ -s "$dir/R.txt" ] && [ "$(unzip -p "$dir/classes.jar" 2>/dev/null | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
      packages+=("$pkg")
    fi
  fi
done
mkdir -p "$target/robolectric" "$target/generated-sources/r"
merged=$target/robolectric/AndroidManifest.xml
java -cp "$merger_cp" com.android.manifmerger.Merger --main "$base/src/main/AndroidManifest.xml" \
  --libs "$(IFS=:; echo "${libs[*]}")" --out "$merged" > "$target/robolectric/merger.log" 2>&1 \
  || { cat "$target/robolectric/merger.log"; exit 1; }

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$merged" -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/robolectric/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Where Robolectric finds the manifest, resources and assets.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$merged
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/robolectric/resources.ap_
android_custom_package=com.brisanex.audiorecorder
PROPS
