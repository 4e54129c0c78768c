/*
 * Asks the database function PRTIsAdmin whether the requesting user, given by UserDBId and this
 * server's host name, is an administrator, and writes the answer as NGOIsAdmin XML. The function
 * returns a single string split by JTSConstant.Char255, with a status first and then an admin flag
 * when the status is not negative. A negative status becomes an Error element with its JTSDBError
 * message. A thrown exception is mapped to a code and rethrown as a JTSException after the finally
 * block rolls back.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 *<p><code>NGOIsAdmin</code> checks whether a particular user is Admin or not.</p>
 **/

public class NGOIsAdmin extends NGOServerInterface
{
	public String execute(Connection con, XMLParser parser, XMLGenerator gen) 
			throws JTSException
	{
		PreparedStatement pstmt = null;
		int errorCode		= 0;
		String errorMsg	    = null;
		StringBuffer	outputXML	= null;
        String stmt=" select PRTIsAdmin(?,?)";
		try
		{
			pstmt = con.prepareStatement(stmt);
			// Auto-commit is turned off before the call runs, so the commit or rollback chosen
			// below decides whether the function's work is kept.
			con.setAutoCommit(false);
			// A missing or non-numeric UserDBId makes parseInt throw NumberFormatException, which
			// is reported as -1012.
			pstmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
            pstmt.setString(2,DatabaseTransactionServer.hostName);
            pstmt.execute();
            ResultSet resultSet = null;
            // dbStatus stays -1 when no row or an empty string comes back. The reply then holds
            // only the opening and closing tags, and the transaction is rolled back.
            int dbStatus= -1;
            outputXML= new StringBuffer(200);
            outputXML.append(gen.createOutputFile("NGOIsAdmin"));
            resultSet=pstmt.getResultSet();
            String inputTempString = null ;
            StringTokenizer st = null;
            if(resultSet!=null && resultSet.next() )                
            {
                inputTempString = resultSet.getString(1);
                if( ! inputTempString.equals(""))
                {
                    st = new StringTokenizer(inputTempString ,JTSConstant.Char255);
                    // Example: with a first token of 0 and a second token of Y, the reply carries
                    // Status 0 and IsAdmin Y. With a first token of -5, it carries Status -5 plus
                    // that status's Error text, and the second token is never read.
                    dbStatus= Integer.parseInt(st.nextToken().trim());            
                    outputXML.append(gen.writeValueOf("Status", String.valueOf(dbStatus)));
                    if( dbStatus <0)
                        outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
                    else 
                        outputXML.append(gen.writeValueOf("IsAdmin", st.nextToken().trim()));
                }
            }
            outputXML.append(gen.closeOutputFile("NGOIsAdmin"));
            if(resultSet!=null)
                resultSet.close();
            resultSet = null;
            if( dbStatus >= 0 )
                con.commit();
            else
                con.rollback();
	    }
	    catch(SQLException SE)
	    {
		DatabaseTransactionServer.errorlog.debug("",SE);
		errorMsg  = SE.getMessage();
		errorCode = -1003;
	    }
	    catch(NumberFormatException	nfe)
	    {
		DatabaseTransactionServer.errorlog.debug("",nfe);
		errorCode = -1012;
	    }
	    catch(NullPointerException	npe)
	    {
            DatabaseTransactionServer.errorlog.debug("",npe);
            DatabaseTransactionServer.errorlog.debug("",npe);
		errorCode = -1001;
	    }
	    catch(Exception e)
	    {
		DatabaseTransactionServer.errorlog.debug("",e);
		errorCode = -1000;
		errorMsg  = e.toString();
	    }
	    catch(Error e)
	    {
		DatabaseTransactionServer.errorlog.debug("",e);
		errorCode = -1000;
		errorMsg  = e.toString();
	    }
	    finally
	    {
		try
		{
		    // This rollback runs on every path. After the commit above it has nothing left to
		    // undo; after a failure it discards whatever the function call did.
		    con.rollback();
		    if(pstmt != null)
			pstmt.close();
		}
		catch(Exception E)
		{
		    DatabaseTransactionServer.errorlog.debug("",E);
		    errorCode = -1000;
		    errorMsg  = E.toString();
		}
		// now after the exceptions are rolbacked then check what is the exception code
		if(errorCode != 0)
		{
            System.err.println("errorMsg :"+errorMsg);
		    throw new JTSException(errorCode, errorMsg);
		}
	    }
		return outputXML.toString();
    }
    
}
