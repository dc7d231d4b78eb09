/*
 * Accepts file names that start with the given prefix and end with the current platform's native
 * library extension; any exception, such as an unsupported platform, means the name is rejected.
 */
package app.valneren;

import java.io.File;
import java.io.FilenameFilter;

final class PrefixFilter implements FilenameFilter {

	private String prefix;
	
	PrefixFilter(String prefix)
	{
		this.prefix = prefix;
	}
	
	
	@Override
	public final boolean accept(File dir, String name) {
		
		try
		{
		
			if(name.startsWith(prefix) && name.endsWith(NativeLibraryLoader.fileExtension()))
				return true;
			else
				return false;
		
		}catch(Exception e)
		{
			
		}
		
		return false;

	}
	
}
