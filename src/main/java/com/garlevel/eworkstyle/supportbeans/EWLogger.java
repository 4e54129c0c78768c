/*
 * Holds one log4j logger per log category and hands them out by alias through getLogger. Any alias
 * it does not know falls back to the root logger.
 */
package com.garlevel.eworkstyle.supportbeans;

import org.apache.log4j.Logger;

public class EWLogger
{
    /**
     * These loggers are fetched once when the class loads. log4j returns the same instance for a
     * given name, so they are the same loggers fetched elsewhere under these names.
     */
    private static final Logger pgLog = Logger.getLogger("pglog");
    private static final Logger xmlLog = Logger.getLogger("webxmllog");
    private static final Logger socketLog = Logger.getLogger("websocketlog");
    private static final Logger pmLog = Logger.getLogger("paramlog");
    private static final Logger exLog = Logger.getLogger("webexceptionlog");
    private static final Logger rootLog = Logger.getRootLogger();
    private static final Logger apmLog = Logger.getLogger("adminparamlog");
    private static final Logger apgLog = Logger.getLogger("adminpglog");
    private static final Logger aexLog = Logger.getLogger("adminexceptionlog");

    /**
     * Prevents instantiation.
     */
    private EWLogger()
    {
    }

    /**
     * Returns the specified logger object
     */
    public static Logger getLogger(java.lang.String logger)
    {
        // Aliases are compared ignoring case, and a null alias throws NullPointerException here.
        // Some aliases differ from the log4j names: "socketlog" gives the "websocketlog" logger
        // and "exceptionlog" gives "webexceptionlog", while asking for "websocketlog" itself
        // returns the root logger.
        if (logger.equalsIgnoreCase("paramlog"))
        {
            return pmLog;
        }

        if (logger.equalsIgnoreCase("pglog"))
        {
            return pgLog;
        }

        if (logger.equalsIgnoreCase("webxmllog"))
        {
            return xmlLog;
        }

        if (logger.equalsIgnoreCase("socketlog"))
        {
            return socketLog;
        }

        if (logger.equalsIgnoreCase("exceptionlog"))
        {
            return exLog;
        }
        if (logger.equalsIgnoreCase("adminexceptionlog"))
        {
            return aexLog;
        }

        if (logger.equalsIgnoreCase("adminpglog"))
        {
            return apgLog;
        }
        if (logger.equalsIgnoreCase("adminparamlog"))
        {
            return apmLog;
        }
        return rootLog;
    }

}
