/*
 * Base for hook classes: OPLoadImplClass sets the logger and session bean through these setters
 * just before it calls executeMethod, so subclasses can read both inside that call.
 */
package com.garlevel.omniprocess.implementation;

import com.garlevel.eworkstyle.supportbeans.EWSessionBean;

import org.apache.log4j.Logger;

public abstract class OPAbstractImplementation implements OmniProcessHookable
{
	Logger logger;
	EWSessionBean sessionBean;
	
	public Logger getLogger() {
		return logger;
	}
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	public EWSessionBean getSessionBean() {
		return sessionBean;
	}
	public void setSessionBean(EWSessionBean sessionBean) {
		this.sessionBean = sessionBean;
	}
		
}
