/*
 * Runs the PRTCopyDocument database function inside one transaction and builds the XML reply from
 * what it returns. execute binds request values from xmlIn, sending empty ones as SQL NULL, then
 * splits the function's single status string on JTSConstant.Char255. On failure the reply carries
 * the status, an error text and, for four codes, lock details. On success it reads the new
 * document's row from PDBDocument joined with PDBDocumentContent and writes its attributes between
 * the header and footer produced by xmlObj. Work is committed only for a status of zero or more,
 * and every caught exception is rethrown as a JTSException carrying a numeric code.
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
import java.util.regex.Pattern;

// Copies a document through PRTCopyDocument and returns the details of the new copy.
public class NGOCopyDocument extends NGOServerInterface
{
    public String execute(Connection con, XMLParser xmlIn, XMLGenerator xmlObj) throws JTSException
    {
        PreparedStatement stmt = null;    
        ResultSet rs = null;
        PreparedStatement stmtTempOrg = null;
        ResultSet rsTempOrg = null;
        int mainCode=0;        
        String mainDesc=null;
        StringBuffer xmlOut=null;

        try
        {      
		// Auto-commit is turned off so that the copy made by the function is kept or undone only
		// by the commit or rollback chosen from its status code.
		con.setAutoCommit(false);  
		
     		stmt = con.prepareStatement("select PRTCopyDocument(?,?,?,?,?,?,?,?,?,?)");
                stmt.setInt(1, Integer.parseInt(xmlIn.getValueOf("UserDBId")));
                stmt.setString(2,DatabaseTransactionServer.hostName);
		// An empty CurrentDateTime is sent as NULL rather than as an empty string. DocumentIndex
		// and DestFolderIndex below follow the same rule, and a non-numeric value in either makes
		// parseInt throw, which is reported as -1012.
		if(!xmlIn.getValueOf("CurrentDateTime").equals("")) 
                   stmt.setString(3, xmlIn.getValueOf("CurrentDateTime"));
		else
                   stmt.setNull(3, Types.CHAR);

		if(!xmlIn.getValueOf("DocumentIndex").equals("")) 
                   stmt.setInt(4, Integer.parseInt(xmlIn.getValueOf("DocumentIndex")));
		else
                   stmt.setNull(4, Types.INTEGER);

		if(!xmlIn.getValueOf("DestFolderIndex").equals("")) 
                   stmt.setInt(5, Integer.parseInt(xmlIn.getValueOf("DestFolderIndex")));
		else
                   stmt.setNull(5, Types.INTEGER);

		stmt.setString(6, String.valueOf('Y') + " ");

		// -2 marks an absent ParentFolderIndex, so any given number above it, -1 included, is
		// bound as is. For example, "" becomes -2 and is sent as NULL, while "-1" is sent as -1.
		String slIndex = xmlIn.getValueOf("ParentFolderIndex");
                int nSlIndex = (slIndex.equals("") ? -2 : Integer.parseInt(slIndex));

                if(nSlIndex > -2)
                   stmt.setInt(7, nSlIndex);
                else
                   stmt.setNull(7, Types.INTEGER);

		String sNameLen = xmlIn.getValueOf("NameLength");
                // A NameLength of zero or less is sent as NULL, the same as an absent one.
                int nNameLen = (sNameLen.equals("") ? 0 : Integer.parseInt(sNameLen));

		if(nNameLen > 0)
                   stmt.setInt(8, nNameLen);
		else
                   stmt.setNull(8, Types.INTEGER);

		String sDup = xmlIn.getValueOf("DuplicateName");
                // Only the first character of DuplicateName is used, so "Yes" is sent as "Y".
                // CopyVersions below is handled the same way.
                char cDup = (sDup.equals("") ? 0 : sDup.charAt(0));

		if(cDup != 0)
                   stmt.setString(9, String.valueOf(cDup));
		else
                   stmt.setNull(9, Types.CHAR);

  		String sVers = xmlIn.getValueOf("CopyVersions");
                char cVers = (sVers.equals("") ? 0 : sVers.charAt(0));

		if(cVers != 0)
                   stmt.setString(10, String.valueOf(cVers));
		else
                   stmt.setNull(10, Types.CHAR);
                stmt.execute();

                xmlOut = new StringBuffer(500);
                String funcName=new String("NGOCopyDocument");

		xmlOut = new StringBuffer();
		xmlOut.append(xmlObj.createOutputFile(funcName));

  		// If the function returns no row, sVers keeps the request's CopyVersions text. An empty
  		// value leaves mainCode1 at -1, so nothing is written and the work is rolled back.
  		rs = stmt.getResultSet();
		int mainCode1 = -1;
		// the status string returned by PRTCopyDocument replaces sVers
    		if(rs != null)
			if(rs.next())
				sVers = rs.getString(1);
                if(!sVers.equals(""))
		{
    			// For a status such as "0", then the separator, then "1234", the first token gives
    			// mainCode1 = 0 and the second token gives the new document index 1234.
    			// StringTokenizer skips empty fields between separators.
    			StringTokenizer strToken = new StringTokenizer(sVers,JTSConstant.Char255);
			if(strToken.hasMoreTokens())
			{
	   			mainCode1 = Integer.parseInt(strToken.nextToken().trim());
				xmlOut.append(xmlObj.writeValueOf("Status", String.valueOf(mainCode1)));
				if(mainCode1 < 0)
				{
             				xmlOut.append(xmlObj.writeValueOf("Error",JTSDBError.getMessage(mainCode1)));
				 	// Only these codes carry lock details. If either token is missing, the lookup
				 	// throws, and the generic handler reports -1000.
				 	if(mainCode1 == -50021 || mainCode1 == -50026 ||
						mainCode1 == -50147|| mainCode1 == -50190)	
					{
						// split with limit -1 keeps empty fields, so an empty lock-user field
						// still sits at position 1 and is written as null.
						String[] lockTokens = sVers.split(Pattern.quote(JTSConstant.Char255), -1);
						String tokenValue = lockTokens[1];
						tokenValue = (tokenValue.equals("") ? null : tokenValue.trim());
                				xmlOut.append(xmlObj.writeValueOf("LockByUser",tokenValue));	

				 		tokenValue = lockTokens[2].trim();
						tokenValue = (tokenValue.equals("") ? null : tokenValue.trim());
                					xmlOut.append(xmlObj.writeValueOf("LockMessage",tokenValue));	
					}
				}else if(strToken.hasMoreTokens())
				{
					String sDocIndex = strToken.nextToken().trim();
                                	// The query looks up the newly created document by the index
                                	// returned from the function, limited to content rows whose
                                	// RefereceFlag is 'O'. Column 25 is the numeric part of
                                	// LockByUser before the first '#'. The getters below read by
                                	// position, so adding or removing a selected column shifts
                                	// every index that follows it.
                                	stmtTempOrg = con.prepareStatement("SELECT " +
								"	b.ParentFolderIndex, "+
								"	b.DocumentOrderNo, "+
								"	a.DocumentIndex, "+
								"	a.VersionNumber, "+
								"	a.VersionComment, "+
								"	a.Name, "+
								"	a.Owner, "+
								"	a.CreatedDateTime, "+
								"	a.RevisedDateTime, "+  
								"	a.AccessedDateTime, "+
								"	a.DataDefinitionIndex, "+
								"	a.Versioning, "+
								"	a.AccessType, "+
								"	a.DocumentType, "+
								"	a.CreatedbyApplication, "+
								"	a.CreatedbyUser, "+
								"	a.ImageIndex, "+
								"	a.VolumeId, "+ 
								"	a.NoOfPages, "+
								"	a.DocumentSize, "+
								"	a.FTSDocumentIndex, "+
								"	a.ODMADocumentIndex, "+
								"	a.HistoryEnableFlag, "+
								"	a.DocumentLock, "+
								"	TO_NUMBER (RTRIM (SUBSTR (A.LockByUser, 1, STRPOS (A.LockByUser, '#') - 1)), '9999999999') "+
								", "+
								" 	a.Comment, "+  
								"	a.Author, "+
								"	a.TextImageIndex, "+
								"	a.TextVolumeId, "+
								"	a.FTSFlag, b.DocStatus, "+
								"	a.ExpiryDateTime, "+
								"	a.FinalizedFlag, "+
								" 	a.FinalizedDateTime, "+
								"	a.FinalizedBy, "+
								"	a.CheckOutstatus, "+  
								"	a.CheckOutbyUser, "+
								" 	a.UseFulData, "+
								"	a.ACL, "+
								"	a.PhysicalLocation, "+
								"	a.ACLMoreFlag, "+ 
								"	a.AppName, "+
								"	a.PullPrintFlag, "+
								"	b.FiledDatetime "+
								" , "+
                                		"	a.ThumbNailFlag, "+
				                "       null "+
								" From PDBDocument A,PDBDocumentContent b"+
								" WHERE a.DocumentIndex = b.DocumentIndex "+ 
                                                                " AND a.DocumentIndex = ?::int8 AND RefereceFlag = 'O'" );
                                	// The index is bound with setInt and cast to int8 in the SQL,
                                	// so a value outside the int range fails in parseInt and is
                                	// reported as -1012.
                                	stmtTempOrg.setInt(1, Integer.parseInt(sDocIndex));
                                	stmtTempOrg.execute();
                                	rsTempOrg = stmtTempOrg.getResultSet();

                                        if(rsTempOrg != null)
                                                if(rsTempOrg.next())
                                                {
                                                        // Only the first matching row is written. If there
                                                        // is none, the reply holds just the status.
                                                        xmlOut.append("<Document>\n");
							// getInt returns 0 for a NULL column, so the numeric fields in this
							// block never come out empty.
							xmlOut.append(xmlObj.writeValueOf("ParentFolderIndex",String.valueOf(rsTempOrg.getInt(1))));
							xmlOut.append(xmlObj.writeValueOf("DocOrderNo",String.valueOf(rsTempOrg.getInt(2))));
							xmlOut.append(xmlObj.writeValueOf("DocumentIndex",String.valueOf(rsTempOrg.getInt(3))));
							xmlOut.append(xmlObj.writeValueOf("DocumentVersionNo",String.valueOf(rsTempOrg.getFloat(4))));
							String docAttr = rsTempOrg.getString(6);
                              				// wasNull refers to the most recent getter, so each
                              				// check has to follow directly after the getString of
                              				// the same column.
                              				xmlOut.append(xmlObj.writeValueOf("DocumentName",(rsTempOrg.wasNull() ? null : docAttr.trim())));
							docAttr = rsTempOrg.getString(8);
                              				xmlOut.append(xmlObj.writeValueOf("CreationDateTime", (rsTempOrg.wasNull() ? null : docAttr.trim())));
							docAttr = rsTempOrg.getString(9);
                              				xmlOut.append(xmlObj.writeValueOf("RevisedDateTime", (rsTempOrg.wasNull() ? null : docAttr.trim())));
							docAttr = rsTempOrg.getString(10);
                              				xmlOut.append(xmlObj.writeValueOf("AccessDateTime",(rsTempOrg.wasNull() ? null : docAttr.trim())));
							docAttr = rsTempOrg.getString(12);
                              				// A NULL column gives the digit "0". The same holds for
                              				// every flag written this way below.
                              				xmlOut.append(xmlObj.writeValueOf("VersionFlag", String.valueOf( (rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));
							docAttr = rsTempOrg.getString(13);
                              				xmlOut.append(xmlObj.writeValueOf("AccessType", String.valueOf((rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));
							docAttr = rsTempOrg.getString(14);
                              				xmlOut.append(xmlObj.writeValueOf("DocumentType",String.valueOf((rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));
							xmlOut.append(xmlObj.writeValueOf("CreatedByApp",String.valueOf(rsTempOrg.getInt(15))));
							docAttr = rsTempOrg.getString(17);
							docAttr = rsTempOrg.getString(18);
							// ISIndex joins ImageIndex and VolumeId with '#', for example "12#3#".
							// A NULL column appears as the text "null".
							xmlOut.append(xmlObj.writeValueOf("ISIndex", rsTempOrg.getString(17) +"#"+ rsTempOrg.getString(18) +"#"));
							xmlOut.append(xmlObj.writeValueOf("NoOfPages",String.valueOf(rsTempOrg.getInt(19))));
							xmlOut.append(xmlObj.writeValueOf("DocumentSize", String.valueOf(rsTempOrg.getInt(20))));
							xmlOut.append(xmlObj.writeValueOf("FTSDocumentIndex",String.valueOf(rsTempOrg.getInt(21))));
							docAttr = rsTempOrg.getString(22);
                              				xmlOut.append(xmlObj.writeValueOf("ODMADocumentIndex", String.valueOf((rsTempOrg.wasNull() ? null : docAttr.trim()))));


							docAttr = rsTempOrg.getString(23);
                              				xmlOut.append(xmlObj.writeValueOf("EnableLog", String.valueOf((rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));
							docAttr = rsTempOrg.getString(24);
                              				xmlOut.append(xmlObj.writeValueOf("DocumentLock", String.valueOf((rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));
							docAttr = rsTempOrg.getString(26);
                              				xmlOut.append(xmlObj.writeValueOf("Comment",(rsTempOrg.wasNull() ? null : docAttr.trim())));
							docAttr = rsTempOrg.getString(27);
                              				xmlOut.append(xmlObj.writeValueOf("Author",(rsTempOrg.wasNull() ? null : docAttr.trim())));
                              				// A second ISIndex element is written from
                              				// TextImageIndex and TextVolumeId in the same
                              				// "index#volume#" form.
                              				xmlOut.append(xmlObj.writeValueOf("ISIndex", rsTempOrg.getString(28) +"#"+ rsTempOrg.getString(29) +"#"));
							xmlOut.append(xmlObj.writeValueOf("FTSFlag",rsTempOrg.getString(30)));
							docAttr = rsTempOrg.getString(31);
                              				xmlOut.append(xmlObj.writeValueOf("DocStatus", String.valueOf((rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));
							docAttr = rsTempOrg.getString(32);
                              				xmlOut.append(xmlObj.writeValueOf("ExpiryDateTime", (rsTempOrg.wasNull() ? null : docAttr.trim())));
							docAttr = rsTempOrg.getString(33);
                              				xmlOut.append(xmlObj.writeValueOf("FinalizedFlag", String.valueOf((rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));
							docAttr = rsTempOrg.getString(34);
                              				xmlOut.append(xmlObj.writeValueOf("FinalizedDateTime", (rsTempOrg.wasNull() ? null : docAttr.trim())));
						
							docAttr = rsTempOrg.getString(36);
                              				xmlOut.append(xmlObj.writeValueOf("CheckOutStatus", String.valueOf((rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));
							docAttr = rsTempOrg.getString(39);
                              				xmlOut.append(xmlObj.writeValueOf("ACL", (rsTempOrg.wasNull() ? null : docAttr.trim())));
							docAttr = rsTempOrg.getString(41);
                              				xmlOut.append(xmlObj.writeValueOf("ACLMoreFlag", String.valueOf((rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));
							docAttr = rsTempOrg.getString(43);
                              				xmlOut.append(xmlObj.writeValueOf("PullPrintFlag", String.valueOf((rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));
							docAttr = rsTempOrg.getString(45);
                              				xmlOut.append(xmlObj.writeValueOf("ThumbnailFlag", String.valueOf((rsTempOrg.wasNull() ? '0' : docAttr.charAt(0)))));

				 	        }
                                        // The finally block closes these again. Under JDBC,
                                        // closing a statement or result set that is already closed
                                        // has no effect.
                                        rsTempOrg.close();
                                        stmtTempOrg.close();
				}
			}
		}
		// The footer is appended whether the status is a success or an error, so the reply is
		// always closed before the commit decision.
		xmlOut.append(xmlObj.closeOutputFile("NGOCopyDocument"));
		// A status of zero or more commits the copy. A negative status, including the initial -1
		// when no status was parsed, rolls it back.
		if(mainCode1 >= 0)
		{
				con.commit();
		}		
		else
				con.rollback();	

        }
    	catch(SQLException sqlEx)
        {
                // SQL failures map to -1003 and keep the driver's message as the description.
                DatabaseTransactionServer.errorlog.debug("",sqlEx);
                mainCode = -1003;
                mainDesc = sqlEx.getMessage();
        }
	catch(NumberFormatException nfe)
	{
		// This handler must stay ahead of the generic Exception handler, because
		// NumberFormatException is a subclass and would otherwise be caught there as -1000.
		DatabaseTransactionServer.errorlog.debug("",nfe);
		mainCode = -1012;
	}
	catch(NullPointerException npe)
	{
		// A missing request value or a NULL where text was expected surfaces as a
		// NullPointerException and is reported as -1001 with no description.
		DatabaseTransactionServer.errorlog.debug("",npe);
		mainCode = -1001;
	}
	catch(Exception ex)
	{
		// Anything else, including a missing lock token, is reported as -1000 with the exception
		// text.
		DatabaseTransactionServer.errorlog.debug("",ex);
		mainCode = -1000;
		mainDesc = ex.toString();
	}
        catch(Error err)
        {
                // Errors such as running out of memory are also turned into -1000 rather than left
                // to propagate, so the caller always receives a JTSException.
                DatabaseTransactionServer.errorlog.debug("",err);
                mainCode = -1000;
                mainDesc = err.toString();
        }
        finally
        {
                // Cleanup runs on every path. The rollback here undoes uncommitted work after a
                // failure, and after a successful commit it has nothing left to undo.
                try
                {
                        if (rsTempOrg != null)
                                rsTempOrg.close();
                        if (stmtTempOrg != null)
                                stmtTempOrg.close();
                        con.rollback();
                        if (stmt != null)
                                stmt.close();                         
                       
                }
                catch(Exception fex)
               	{
                        // A failure during cleanup replaces any earlier code with -1000, so the
                        // reported cause may differ from the first error.
                        DatabaseTransactionServer.errorlog.debug("",fex);
			 mainCode =-1000;
                        mainDesc = fex.toString();

                }
                // A non-zero code means no reply is returned. The JTSException thrown here
                // replaces the XML output.
                if (mainCode != 0)
                        throw new JTSException(mainCode, mainDesc);
        }
        // This is reached only when no exception was caught. The buffer then holds the full reply,
        // from the header made by createOutputFile to the closing element.
        return(xmlOut.toString());
    }

}
