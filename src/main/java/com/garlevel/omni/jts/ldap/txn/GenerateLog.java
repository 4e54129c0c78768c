/*
 * Configures log4j once, when the class is first loaded. It reads Trans_log4j.properties from the
 * locator's ini location when its status is true, or from the working directory otherwise, and
 * then rebinds the shared logger to the category named TransLog.
 */
package com.garlevel.omni.jts.ldap.txn;

import com.garlevel.omni.jts.hook.LdapConfigLocator;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class GenerateLog   {
	
	
	/**
	 * Stays the root logger if configuration throws before the reassignment below.
	 */
	static Logger TransLogger = Logger.getRootLogger();
	
	static {
		String EjbroPath = "";
		String SeriesfilePath = "";
		try{
			LdapConfigLocator configInstance = LdapConfigLocator.getInstance();
			String LDAPINI_STR;
			if (configInstance.getStatus() == false) 
			{
				LDAPINI_STR = System.getProperty("user.dir");
				System.out.println("configInstance in LoggerEg is null & Ini path is : "+LDAPINI_STR);
			}else{
				LDAPINI_STR = configInstance.getiniLocation();
				System.out.println("configInstance is not null & Ini path is : "+LDAPINI_STR);
			}

			
			String sPropertyFile = LDAPINI_STR+File.separator+"Trans_log4j.properties";
			System.out.println(" log 4j property file path is : "+LDAPINI_STR);			
			PropertyConfigurator.configure(sPropertyFile);			
			TransLogger = Logger.getLogger("TransLog");			
			TransLogger.debug("Generating Log  : ");
		}catch(Exception e){
			System.out.println("Error in genrating log file "+e+""+e.getMessage());
		}
		
	}

}
