package lv.lu.mii.lx.compiler;

public final class LxToJavaTranslator {
	static {
		// Loaded in this order when the class is first used. If any library is missing, class
		// initialization fails with UnsatisfiedLinkError, and each later use fails as well.
		System.loadLibrary("vcl50");
		System.loadLibrary("cc3250mt");
		System.loadLibrary("mii_rep");
		
		System.loadLibrary("L0_Translator_2_ForMiiRep");
		System.loadLibrary("LxTrJNI");
	}
	
	/**
	 * Static native entry points only.
	 */
	private LxToJavaTranslator() {
	}
	
	/** 
	 * Invokes JGralab-specific implementation of native compilation routine
	 * @param lxFilePath - lx file location as OS-specific string
	 * @param javaOutDir - java folder 
	 * @param javaPackageName
	 * @param tgSchemaPackage - the same package used to look up tgschema Package f.e. aaa
	 * @param tgFile - tgSchemaFile Location as OS-specific string 
	 * @param miiRepFolder - mii rep location
	 */
	public static native int translateJGralab(String lxFilePath, String javaOutDir, 
			String javaPackageName, String tgSchemaPackage, String tgFile, String miiRepFolder);
	
	/**
	 * Translates using EMF repository implementation
	 * @param lxFilePath
	 * @param javaOutDir
	 * @param javaPackageName
	 * @param outDir
	 * @param miiRepFolder
	 * @return 0 on success
	 */
	public static native int translateEMF(String lxFilePath, String javaOutDir, 
			String javaPackageName, String outDir, String miiRepFolder);
	
}
