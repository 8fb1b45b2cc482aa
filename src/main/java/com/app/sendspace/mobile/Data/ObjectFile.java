/*
 * Writes one Java-serialized object to a private app file named by the caller, and reads it back.
 * Both methods swallow every error: a failed write gives no signal, and a failed read returns
 * null.
 */
package com.app.sendspace.mobile.Data;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectFile {
	public static void objectToFile(String f,Object o,Context context)
	{
		FileOutputStream  fout=null;
		try{
    		fout=context.openFileOutput(f,Context.MODE_PRIVATE);
    		ObjectOutputStream oos=new ObjectOutputStream (fout);
    		oos.writeObject(o);
    		oos.close();
    	}catch(Exception e){}
		finally
		{
			try{ fout.close(); }catch(Exception e){}
		}
	}
	
	public static Object fileToObject(String f,Context context)
	{
		FileInputStream fin=null;
		Object o=null;
		try{
           // If the file is missing this throws and fin stays null, so the close in finally throws
           // too; its own catch absorbs that, and the method returns null.
           fin=context.openFileInput(f);
           ObjectInputStream ois=new ObjectInputStream(fin);
           o=ois.readObject();
           ois.close();
        }
        catch(Exception e)
        {}
        finally
        {
        	try{ fin.close(); }catch(Exception e){}
        }
		return o;
	}
}
