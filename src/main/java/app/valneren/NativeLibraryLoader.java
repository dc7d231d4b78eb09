/*
 * Loads a named native library that is packaged as a class-path resource. The file extension comes
 * from the operating system and a suffix comes from the processor architecture. The resource is
 * copied into a timestamped temporary file, and that file is passed to System.load. Loaded names
 * are kept in a map guarded by a shared lock, so repeat calls return early. Before copying, files
 * in the temporary directory that start with the name and carry the platform extension are
 * deleted.
 */
package app.valneren;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import nn.pp.common.Messages;
import nn.pp.common.Platform;

public class NativeLibraryLoader  {
    
	

	/**
	 * Throws for any platform other than Windows, Linux or macOS; PrefixFilter also calls this
	 * method.
	 */
	static String fileExtension() throws IOException
	{
		String ext;
		
		if (Platform.isWindows())
			ext = ".dll";
		else if (Platform.isLinux())
			ext =".so";
		else if (Platform.isMacOs())
			ext = ".dylib";	
		else
			throw new IOException(Messages.get("Not supported by Operating System"));
		
		return ext;		
	}
	
	
	
	/**
	 * Builds a timestamp from the current calendar fields, padding values below ten with a zero,
	 * so the temporary file name carries the library name and the copy time. Both streams are
	 * closed even if copying fails.
	 */
	private static File downloadToTempFile(String name, InputStream in) throws IOException {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		
		String timeStamp = new String("");
		timeStamp += year;
		if(month < 10)
			timeStamp+="0";
		timeStamp+=month;
		
		if(date < 10)
			timeStamp+="0";
		timeStamp+=date;
		timeStamp += "-";
		if(hour < 10)
			timeStamp+="0";
		
		timeStamp+=hour;
		if(minute < 10)
			timeStamp+="0";
		timeStamp+=minute;
		if(second < 10)
			timeStamp+="0";
		timeStamp+=second;
		
		
        
		
		// Using the platform extension here makes the copy match PrefixFilter, so a later call can
		// find and delete it.
		File tmp = File.createTempFile(name + "-" + timeStamp + "-", fileExtension());        
        
        tmp.deleteOnExit();
        FileOutputStream out = new FileOutputStream(tmp);
        byte[] buffer = new byte[4096];
        int size;
        int total = 0;
        try {
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
                total += size;
            }
        } finally {
            out.close();
            in.close();
        }
        new StringBuilder("Downloaded ").append(total).append(" bytes of native code to ")
                .append(tmp.getCanonicalPath()).append(".");
        return tmp;
    }

    private static Object lock = new Object();
    private static HashMap<String, File> loadedFiles = new HashMap<String, File>();

    
    public static void loadLibrary(String name) throws IOException {

        ClassLoader cl = NativeLibraryLoader.class.getClassLoader();

        // Skips all file work when this name has already been loaded.
        synchronized (lock) {
            if (loadedFiles.get(name) != null) {
                return;
            }
        }

        //clean up old library that could be still alive
        File tmpDirFile = new File(System.getProperty("java.io.tmpdir"));
        File[] dirFiles = tmpDirFile.listFiles(new PrefixFilter(name));
        for(int i=0;i<dirFiles.length; i++ ){
            dirFiles[i].delete();
        }

        String modernRsrc = new StringBuilder(name).toString();

        String suffix;
        
        if (Platform.isX86()) {
            suffix = "_x86";
        } 
        else if (Platform.isX64()) {
            suffix = "_x64";
        }
        else if (Platform.isArm()) {
            suffix = "_arm";
        }
        else if (Platform.isArm64()) {
            suffix = "_arm64";
        }
        else
        	throw new IOException(Messages.get("Not supported by Operating System"));
        
        

        // The resource name is the library name, then the architecture suffix, then the extension;
        // for example, name foo on 64-bit Linux gives foo_x64.so.
        URL url = cl.getResource(modernRsrc + suffix + fileExtension());

        if (url == null) {
            throw new IOException(Messages.get("Library not found"));
        }

        URLConnection connection = url.openConnection();
        connection.connect();

        File file = downloadToTempFile(name, connection.getInputStream());
        
        
        // Checked again under the lock, because another thread may have loaded the same name since
        // the first check. A failed load is wrapped in an IOException and leaves the name
        // unrecorded.
        synchronized (lock) {
            if (loadedFiles.get(name) == null) {
                try {
                    System.load(file.getCanonicalPath().trim());
                } catch (Throwable t) {
                    throw new IOException(t);
                }
                loadedFiles.put(name, file);
            }
        }
    }

}
