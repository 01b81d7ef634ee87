#!/usr/bin/env bash
# Passo de recursos do build (chamado pelo Maven em generate-sources): abre os aars,
# gera R.java e o apk de recursos com o aapt, e diz ao Robolectric onde eles estão.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt unzip >/dev/null && [ -f $framework ] ||
    { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
t=$PWD/target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pacotes=()
for aar in "$t"/aars/todos/*.aar; do
    nome=$(basename "$aar" .aar) d=$t/aar/$nome
    unzip -qo "$aar" -d "$d"
    destino=$t/test-classes
    [ -f "$t/aars/main/$nome.aar" ] && destino=$t/classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$destino"
    [ -d "$d/res" ] || continue
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $framework -J "$t/generated-sources/r" \
    -F "$t/recursos.apk" --extra-packages "$extras"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<FIM
android_resource_apk=$t/recursos.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.ostomcall
FIM
