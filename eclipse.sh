#!/usr/bin/env bash
# Builds the plug-in, assembles an Eclipse IDE from the Maven-resolved bundles and starts it with
# the plug-in and the stand-ins of stubs/ on the workspace target/workspace.
# "./eclipse.sh test" adds the test fragment (target/test-classes), which runs the tests once the
# workbench is up, on a new workspace; it exits non-zero unless every test passed.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
E=$ROOT/target/eclipse
MODE=${1:-run}

mvn -q -B package

# Jars that need a manifest of their own: bundle NAME VERSION JAR... makes bundles/NAME.jar.
bundle() {
	local name=$1 version=$2 dir=$E/repack/$1
	shift 2
	[ -f "$E/bundles/$name.jar" ] && return
	rm -rf "$dir" && mkdir -p "$dir/classes" "$E/bundles"
	for jar in "$@"; do
		unzip -qo "$jar" -d "$dir/classes" -x 'META-INF/*'
	done
	local packages
	packages=$(cd "$dir/classes" && find . -name '*.class' -printf '%h\n' | sort -u \
		| sed "s|^\./||; s|/|.|g; s|\$|;version=\"$version\"|" | paste -sd,)
	{
		printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n'
		printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\n' "$name" "$version"
		printf 'Export-Package: %s' "$packages" | fold -w 70 | sed '2,$s/^/ /'
		printf '\nDynamicImport-Package: *\n'
	} > "$dir/MANIFEST.MF"
	jar cfm "$E/bundles/$name.jar" "$dir/MANIFEST.MF" -C "$dir/classes" .
}
REPACKED='batik-|xmlgraphics-commons|xml-apis-ext|commons-io|commons-logging|commons-jxpath|junit|hamcrest'
P=$E/plugins
bundle org.apache.batik.css 1.17.0 "$P"/batik-{css,util,constants,i18n}-*.jar \
	"$P"/{xmlgraphics-commons,xml-apis-ext,commons-io,commons-logging}-*.jar
bundle org.apache.commons.jxpath 1.3.0 "$P"/commons-jxpath-*.jar
bundle org.junit 4.13.2 "$P"/junit-*.jar "$P"/hamcrest-core-*.jar

# The stand-ins: the bundles' classes into their bin/, the translator into its five libraries.
for stub in lv.lu.mii.lx.runtime lv.lu.mii.lx.repository.jGralabImpl; do
	javac --release 17 -d "stubs/$stub/bin" $(find "stubs/$stub/src" -name '*.java')
done
# Only when changed: a running IDE has them loaded.
if [ stubs/translator/lxtranslator.c -nt target/native/libLxTrJNI.so ]; then
	JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
	mkdir -p target/native
	for lib in vcl50 cc3250mt mii_rep L0_Translator_2_ForMiiRep LxTrJNI; do
		gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o "target/native/lib$lib.so" \
			stubs/translator/lxtranslator.c
	done
fi

BUNDLES=
for jar in "$E"/plugins/*.jar "$E"/bundles/*.jar; do
	name=$(basename "$jar")
	if [[ $name =~ ^($REPACKED) || $name == org.eclipse.osgi-* || $name == *macosx* ]] \
		|| ! unzip -p "$jar" META-INF/MANIFEST.MF | grep '^Bundle-SymbolicName' > /dev/null; then
		continue
	fi
	case $name in
		org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) start=@2:start ;;
		org.eclipse.core.runtime-*) start=@start ;;
		*) start= ;;
	esac
	BUNDLES+="reference:file:$jar$start,"
done
BUNDLES+="reference:file:$ROOT/target/lv.lu.mii.lx.compiler-1.0.0.jar"
for stub in stubs/lv.lu.mii.lx.*; do
	BUNDLES+=",reference:file:$ROOT/$stub"
done
WORKSPACE=$ROOT/target/workspace
if [ "$MODE" = test ]; then
	BUNDLES+=",reference:file:$ROOT/target/test-classes"
	WORKSPACE=$ROOT/target/test-workspace
	rm -rf "$WORKSPACE"
fi
rm -rf "$E/configuration" && mkdir -p "$E/configuration"
cat > "$E/configuration/config.ini" <<INI
osgi.bundles=$BUNDLES
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

START=(java -Djava.library.path="$ROOT/target/native" -Dosgi.framework="file:$(ls "$E"/plugins/org.eclipse.osgi-*.jar)"
	-jar "$(ls "$E"/plugins/org.eclipse.equinox.launcher-*.jar)" -clean -configuration "$E/configuration"
	-data "$WORKSPACE" -consoleLog)
if [ "$MODE" != test ]; then
	exec "${START[@]}"
fi
timeout 1200 "${START[@]}" 2>&1 | tee target/test-output.txt || true
grep -Eq '^[0-9]+ passed, 0 failed$' target/test-output.txt
