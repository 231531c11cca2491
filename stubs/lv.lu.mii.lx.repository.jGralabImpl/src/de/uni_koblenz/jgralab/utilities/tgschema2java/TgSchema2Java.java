// Stand-in for jGralab's schema-to-Java generator, which is not rebuilt: it reads the schema's
// qualified name from the "Schema NAME;" line of the .tg file given by -f and writes an empty
// interface of that name under the folder given by -p.
package de.uni_koblenz.jgralab.utilities.tgschema2java;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TgSchema2Java {

	public static void main(String[] args) throws IOException {
		String tgFile = null;
		String outDir = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("-f".equals(args[i])) {
				tgFile = args[i + 1];
			} else if ("-p".equals(args[i])) {
				outDir = args[i + 1];
			}
		}
		Matcher m = Pattern.compile("(?m)^Schema\\s+([\\w.]+)\\s*;")
				.matcher(new String(Files.readAllBytes(Paths.get(tgFile))));
		if (!m.find()) {
			throw new IllegalArgumentException("No schema name in " + tgFile);
		}
		String name = m.group(1);
		int dot = name.lastIndexOf('.');
		Path file = Paths.get(outDir, name.split("\\.")).resolveSibling(name.substring(dot + 1) + ".java");
		Files.createDirectories(file.getParent());
		String source = (dot < 0 ? "" : "package " + name.substring(0, dot) + ";\n\n")
				+ "public interface " + name.substring(dot + 1) + " {\n}\n";
		Files.write(file, source.getBytes());
	}
}
