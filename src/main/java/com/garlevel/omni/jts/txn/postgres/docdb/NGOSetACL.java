/*
 * Sets an access-control list on a document-database object by calling the stored function
 * PRTSetACL with seven parameters read from the request XML, then returns an XML reply. execute
 * reads UserDBId, ObjectType, ObjectIndex, the repeated UserGroupACL entries, LogGeneration and
 * RetainPreviousACL, and binds them in that order. It runs the function with auto-commit off and
 * reads the status token at the start of the first result column. It commits when that status is
 * zero or more and rolls back otherwise. Caught exceptions are turned into error codes and thrown
 * as JTSException from the finally block.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOSetACL extends NGOServerInterface
{
    public NGOSetACL()
    {
    }
    
    /**
     * Returns the reply XML text; only the commit made inside the try keeps the function's
     * changes, because finally always rolls the connection back before returning.
     */
    public String execute(Connection p_objConnection, XMLParser p_objXmlParser, XMLGenerator p_objXmlGenerator) throws JTSException
    {
	PreparedStatement l_objPreparedStatement = null;
	int l_iErrorCode = 0;
	String l_oErrorMessage = null;
	StringBuffer l_objOutputXml = null;
	
	{
            try
            { 
		
		// Auto-commit is turned off so the function's changes stay pending until the status check
		// below chooses between commit and rollback.
		p_objConnection.setAutoCommit(false);
		String q = "select PRTSetACL(?,?,?,?,?,?,?)";
		l_objPreparedStatement = p_objConnection.prepareStatement(q);
		// UserDBId must be a decimal integer; a missing or non-numeric value raises
		// NumberFormatException, which is reported as -1012.
		l_objPreparedStatement.setInt(1, Integer.parseInt(p_objXmlParser.getValueOf("UserDBId")));
		l_objPreparedStatement.setString(2, DatabaseTransactionServer.hostName);
		// Only the first character of ObjectType is sent; an empty ObjectType throws
		// StringIndexOutOfBoundsException, which falls to the generic handler as -1000.
		l_objPreparedStatement.setString(3, String.valueOf(p_objXmlParser.getValueOf("ObjectType").charAt(0)));
		
		// An empty ObjectIndex is bound as SQL NULL instead of being parsed.
		if(!p_objXmlParser.getValueOf("ObjectIndex").equals("")) {
		    l_objPreparedStatement.setInt(4, Integer.parseInt(p_objXmlParser.getValueOf("ObjectIndex")));
		} else {
		    l_objPreparedStatement.setNull(4, Types.INTEGER);
		}
		
		StringBuffer buffUserGroupACL= new StringBuffer(500);		
		p_objXmlParser.getNoOfFields("UserGroupACL");
		int iCurrPos, iStartPos, iEndPos;
		// Each UserGroupACL element becomes one record of five fields (type, index, rights, from
		// and to times) separated by Char255 and ended by Char252, so two entries give two such
		// records joined end to end.
		int lNoOfFields = p_objXmlParser.getNoOfFields("UserGroupACL");
		if(lNoOfFields > 0) {
		    iCurrPos = 0;
		    // The element's start and end offsets limit each getValueOf lookup to that one entry,
		    // and each later search starts at the previous end offset so entries are visited in
		    // document order.
		    iStartPos = p_objXmlParser.getStartIndex("UserGroupACL", iCurrPos, 0);
		    iEndPos = p_objXmlParser.getEndIndex("UserGroupACL", iStartPos, 0);
		    for(int i=0; i< lNoOfFields; i++) {
			buffUserGroupACL.append(p_objXmlParser.getValueOf("UserGroupType", iStartPos, iEndPos));
			buffUserGroupACL.append(JTSConstant.Char255);
			buffUserGroupACL.append(p_objXmlParser.getValueOf("UserGroupIndex", iStartPos, iEndPos));
			buffUserGroupACL.append(JTSConstant.Char255);
			buffUserGroupACL.append(p_objXmlParser.getValueOf("Rights", iStartPos, iEndPos));
			buffUserGroupACL.append(JTSConstant.Char255);
			buffUserGroupACL.append(p_objXmlParser.getValueOf("FromDateTime", iStartPos, iEndPos));
			buffUserGroupACL.append(JTSConstant.Char255);
			buffUserGroupACL.append(p_objXmlParser.getValueOf("ToDateTime", iStartPos, iEndPos));
			buffUserGroupACL.append(JTSConstant.Char252);
			iCurrPos = iEndPos;
			iStartPos = p_objXmlParser.getStartIndex("UserGroupACL", iCurrPos, 0);
			iEndPos = p_objXmlParser.getEndIndex("UserGroupACL", iStartPos, 0);
		    }   
		}		
		// With no entries the buffer stays empty, and parameter 5 is bound as NULL rather than as
		// an empty string.
		if(buffUserGroupACL.length() <= 0){
		    l_objPreparedStatement.setNull(5, Types.LONGVARCHAR);
		} else {
		    l_objPreparedStatement.setString(5, buffUserGroupACL.toString());
		}
		
		char p_objLogGeneration = '\0';
                String p_objInputTemp = p_objXmlParser.getValueOf("LogGeneration");
                // Only the first character of LogGeneration is passed; an empty value is mapped to
                // '\0' and then bound as NULL.
                p_objLogGeneration =  (p_objInputTemp.equals("")) ? '\0' : p_objInputTemp.charAt(0);
		if(p_objLogGeneration != '\0') {
		    l_objPreparedStatement.setString(6, String.valueOf(p_objLogGeneration));
		} else {
		    l_objPreparedStatement.setNull(6, Types.CHAR);
		}
		
		char p_objRetainPreviousACL = '\0';
                p_objInputTemp = p_objXmlParser.getValueOf("RetainPreviousACL");
                // RetainPreviousACL follows the same rule: first character only, and empty becomes
                // NULL.
                p_objRetainPreviousACL =  (p_objInputTemp.equals("")) ? '\0' : p_objInputTemp.charAt(0);
		if(p_objRetainPreviousACL != '\0') {
		    l_objPreparedStatement.setString(7, String.valueOf(p_objRetainPreviousACL));
		} else {
		    l_objPreparedStatement.setNull(7, Types.CHAR);
		}
	
		l_objPreparedStatement.execute();
		
		ResultSet l_objResultSet = null;

		String l_strTemp = new String();
		StringTokenizer l_objStringTokenizer;
		// Status stays -1 when the function returns no row or an empty string, so no Status
		// element is written and the transaction is rolled back.
		int	l_iStatus = -1;
		
		String l_oMainCode = new String("NGOSetACL");
		
		l_objOutputXml = new StringBuffer();
		
		l_objOutputXml.append(p_objXmlGenerator.createOutputFile(l_oMainCode));

		l_objResultSet = l_objPreparedStatement.getResultSet();
		
		if(l_objResultSet != null)
		{
		    if (l_objResultSet.next())
		    {
			
			l_strTemp = l_objResultSet.getString(1);
			if(!l_strTemp.equals(""))
			{
			    // the first token of the procedure result is the status code
			    l_objStringTokenizer = new StringTokenizer(l_strTemp,JTSConstant.Char255);
			    l_strTemp = l_objStringTokenizer.nextToken();
			    // For example, a first token of " 0 " gives status 0 after trim; a non-numeric
			    // token throws NumberFormatException and is reported as -1012.
			    l_iStatus = Integer.parseInt(l_strTemp.trim());
			    
			    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("Status", String.valueOf(l_iStatus)));
			    
			    if(l_iStatus < 0)
			    {
				// A negative status also carries the text that JTSDBError holds for that code.
				l_objOutputXml.append(p_objXmlGenerator.writeValueOf("Error", JTSDBError.getMessage(l_iStatus)));
			    }
			}
		    }
		}	
		
		l_objOutputXml.append(p_objXmlGenerator.closeOutputFile("NGOSetACL"));
		
		if(l_iStatus >= 0) {
		    p_objConnection.commit();
		} else {
		    p_objConnection.rollback();
		}
            }
            catch(SQLException l_objSQLException)
            {
                DatabaseTransactionServer.errorlog.debug("", l_objSQLException);
                l_iErrorCode = -1003;
                l_oErrorMessage = l_objSQLException.getMessage();
            }
            catch(NumberFormatException l_objNumberFormatException)
            {
                DatabaseTransactionServer.errorlog.debug("", l_objNumberFormatException);
                l_iErrorCode = -1012;
            }
            catch(NullPointerException l_objNullPointerException)
            {
                DatabaseTransactionServer.errorlog.debug("", l_objNullPointerException);
                l_iErrorCode = -1001;
            }
            catch(Exception l_objException)
            {
                DatabaseTransactionServer.errorlog.debug("", l_objException);
                l_iErrorCode = 	-1000;
                l_oErrorMessage = l_objException.toString();
            }
            catch(Error l_objError)
            {
                DatabaseTransactionServer.errorlog.debug("", l_objError);
                l_iErrorCode = 	-1000;
                l_oErrorMessage = l_objError.toString();
            }
            finally
            {	    
                try{
                    // This rollback runs on every path; after a commit it has nothing left to
                    // undo, and after a failure or a negative status it discards the function's
                    // pending work.
                    p_objConnection.rollback();
                    if(l_objPreparedStatement != null) {
			l_objPreparedStatement.close();
		    }
                }catch(Exception l_objEx)
                {
            	 DatabaseTransactionServer.errorlog.debug("", l_objEx);
                 l_iErrorCode = -1000;
                 l_oErrorMessage = l_objEx.toString();
                }
                // A recorded code is thrown together with its message; the NumberFormatException
                // and NullPointerException paths set no message, so it is null for them.
                if(l_iErrorCode != 0) {
		    throw new JTSException(l_iErrorCode, l_oErrorMessage);
		}
                return l_objOutputXml.toString();
            }
	}
    }
}
