/* Stands in for the image-server SDK (ISPack): its settings file, ImageServer.ini in the working folder,
 * lines key=value (Encoding, and Root: the store folder, see ImageStore). */
package ISPack;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class CImageServer
{
	/** The value of the key in ImageServer.ini, or null when the file or the key is missing. */
	public static String readIni(String strKey)
	{
		Properties ini = new Properties();
		try(FileInputStream in = new FileInputStream("ImageServer.ini")){
			ini.load(in);
		}catch(IOException e){
			return null;
		}
		String value = ini.getProperty(strKey);
		return value == null ? null : value.trim();
	}
}
