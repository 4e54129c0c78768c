package com.garlevel.exec;

import com.garlevel.general.InputParameters;
import com.garlevel.verifyData.Verify;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Starts the image verifier from the folder that holds input/userInfo.properties. Verify writes the
 * next start index back into prop after every batch.
 */
public class RunApp
{
	public static Properties prop = new Properties();

	public static void main(String[] args) throws Exception
	{
		FileInputStream in = new FileInputStream("input/userInfo.properties");
		try
		{
			prop.load(in);
		}
		finally
		{
			in.close();
		}
		if (new Verify(new InputParameters(prop)).startVerification() == 1)
			System.out.println("Verification completed");
		else
			System.out.println("Verification failed");
	}
}
