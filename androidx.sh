#!/usr/bin/env bash
# Unpacks androidx.txt's libraries, which Maven can't resolve, into target/classes (after "test:",
# test-classes), with R classes made by aapt. Argument: the local repository.
set -euo pipefail
cd "$(dirname "$0")"
t=target
[ $t/androidx.stamp -nt androidx.txt ] && [ $t/androidx.stamp -nt src/main/AndroidManifest.xml ] && exit 0
rm -rf $t/classes $t/test-classes $t/androidx; mkdir -p $t/classes $t/test-classes $t/androidx/gen $t/androidx/x
deps=""
while read -r g v arts; do for a in $arts; do
  deps+="<dependency><groupId>$g</groupId><artifactId>${a%.jar}</artifactId><version>$v</version>"
  deps+="<type>$([[ $a == *.jar ]] && echo jar || echo aar)</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done; done < androidx.txt
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > $t/androidx/pom.xml
mvn -q -B -Dmaven.repo.local="$1" -f $t/androidx/pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$t/androidx/lib"
res=(); pkgs=(); dest=$t/classes
while read -r g v arts; do [ $g = test: ] && dest=$t/test-classes; for a in $arts; do
  f=$t/androidx/lib/${a%.jar}-$v
  if [[ $a == *.jar ]]; then unzip -qo $f.jar -d $dest; continue; fi
  x=$t/androidx/x/$a-$v; unzip -qo $f.aar -d $x
  for j in $x/classes.jar $x/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $dest; done
  if [ -d $x/res ]; then
    find $x/res -name '*.xml' -exec sed -i -e 's/<attr name="android:lStar"\/>//; s/ android:lStar="[^"]*"//g' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S $x/res)
  fi
  [ -s $x/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1))
done; done < androidx.txt
find $t/classes $t/test-classes -name module-info.class -delete
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $t/androidx/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/androidx/gen -name R.java)
touch $t/androidx.stamp
