#!/usr/bin/env bash
# Run by the pom in generate-sources: unpacks the AARs that Maven copied to target/aar, puts their classes on
# the class path (target/classes), and links their resources with the app's into R (target/r) and the
# resource apk with the assets (target/resources.ap_), which Robolectric reads.
set -euo pipefail
cd target/aar
res=() packages=()
for aar in *.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d ../classes
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name=".."/> short form
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p ../r
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res "${res[@]}" \
    -A ../../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J ../r -F ../resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
