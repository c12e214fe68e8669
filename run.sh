#!/bin/sh
# Starts the Eclipse IDE workbench with this plug-in on $DISPLAY: ./run.sh [file...]
# The arguments go to the application; each start has a workspace and configuration folder of its own.
set -e
T=$(cd "$(dirname "$0")" && pwd)/target
[ -d "$T/bundles" ] || mvn -B -q -DskipTests -f "$T/../pom.xml" package
B=$T/bundles H=$T/host

# bundle NAME VERSION SED JAR...: one OSGi bundle of plain jars, exporting each package that holds a class
bundle() {
  n=$1 v=$2 s=$3; shift 3
  [ -f "$H/$n.jar" ] && return
  d=$(mktemp -d)
  for j; do (cd "$d" && jar xf "$j"); done
  rm -rf "$d/META-INF"
  p=$(cd "$d" && find . -name '*.class' | sed 's|^\./||; s|/[^/]*$||' | sort -u | tr / . | sed "$s" | paste -sd,)
  printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\n' "$n" "$v" > "$d.mf"
  echo "Export-Package: $p" | fold -w 70 | sed '2,$s/^/ /' >> "$d.mf"
  mkdir -p "$H" && jar cfm "$H/$n.jar" "$d.mf" -C "$d" . && rm -rf "$d" "$d.mf"
}
bundle org.apache.batik.css 1.17.0 '/^org\.w3c\.css\.sac/s/$/;version="1.3.0"/' \
  "$B"/batik-*.jar "$B"/xmlgraphics-commons-*.jar "$B"/xml-apis-ext-*.jar "$B"/commons-logging-*.jar
bundle org.apache.commons.jxpath 1.3.0 's/$/;version="1.3"/' "$B"/commons-jxpath-*.jar

list=reference:file:$T/classes
for j in "$B"/*.jar "$H"/*.jar; do
  case ${j##*/} in
    org.eclipse.osgi-*|animal-sniffer-*|batik-*|xml*|commons-logging-*|commons-jxpath-*) continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) j=$j@2:start ;;
    org.eclipse.core.runtime-*) j=$j@start ;;
  esac
  list=$list,reference:file:$j
done
t=$(mktemp -d)
exec java -Dosgi.bundles="$list" -Declipse.application=org.eclipse.ui.ide.workbench \
  -Dosgi.configuration.area="$t/configuration" -Dosgi.instance.area="$t/workspace" \
  -cp "$B"/org.eclipse.osgi-*.jar org.eclipse.core.runtime.adaptor.EclipseStarter -consoleLog -clean "$@"
