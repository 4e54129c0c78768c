/*
 * Exports filtered audit-trail rows from PDBNewAuditTrail_Table to a CSV report in the working
 * directory's SystemReports folder, or, when DisplayCount is Y, only counts the matching rows. The
 * request passes two database checks in turn: PRTCheckUser1 validates the session and yields the
 * user index, then PRTCheckPriviledge must return a non-negative status for that user before any
 * query is built. Optional request filters are added to the WHERE clause as placeholders and bound
 * in the same order. The reply XML carries Status and then an error text, the count, or the report
 * file name with the number of rows written; on failure, work is rolled back, the partial file is
 * deleted and a JTSException is thrown.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

public class NGOExportAuditTrail extends NGOServerInterface 
{
    public String execute(Connection mDbCon, XMLParser mParser, XMLGenerator mGenerator) throws JTSException 
    {
    	StringBuffer lColHeader = new StringBuffer(500);
        StringBuffer lAddQry = null;
        PreparedStatement lPstmt = null;
        
        ResultSet lRs = null;
        Statement lstmt = null;
        PreparedStatement lPStmt = null;
        
        String mErrString = null;
        int mErrCode = 0;
        
        // Report file
        ServerProperty lServerProperty = ServerProperty.getReference();
        FileOutputStream lFOS = null;
        BufferedOutputStream lBOS = null;
        String lFileName = null;
        
        int lNoOfRecords = 0;
        int lFileSize = 100000;
        
        
        String lDelim = ",";

        String lTemp = "";

        String lLineFeed = "\n";

        String lColSeptr = lDelim;
        // Matches the 16 columns selected by the export query and the 16 header names; each row
        // reads columns 1 to 15 in the inner loop and column 16 after it.
        int lNoOfCols = 16;

        // lStatus carries the login status and then the privilege status into the reply; a
        // negative value at either step skips the export and selects the reply's error branch.
        int lStatus = 0;
        String sStatus = null;
        String lDisplayCount = null;
        String lCount = null;
        
        try 
        {
            mDbCon.setAutoCommit(false);
            
            // A non-numeric UserDBId ends the call with code -1012 before any database work.
            int	lUserDBId = Integer.parseInt(mParser.getValueOf("UserDBId"));
            
            lPstmt = mDbCon.prepareStatement("SELECT PRTCheckUser1(?,?)");
    		lPstmt.setInt(1, lUserDBId);
    		lPstmt.setString(2, DatabaseTransactionServer.hostName);
    		lPstmt.execute();
    		lRs=lPstmt.getResultSet();
    		if(lRs!=null)
    		{
    			if(lRs.next())
    			{
    				String str = lRs.getString(1);
    				
    				// The first Char255-separated token is the status; when it is 0 or more, the
    				// second token is the user index used for the privilege check.
    				StringTokenizer stok = new StringTokenizer(str , JTSConstant.Char255);
                    if(stok.hasMoreTokens())
                        lStatus=Integer.parseInt(stok.nextToken().trim());
    				if(lStatus >= 0)
    				{
    					int lUserIndex = Integer.parseInt(stok.nextToken().trim());

    					// Check the privilege needed for the export
    					lstmt = mDbCon.createStatement();
    					lPStmt = mDbCon.prepareStatement("SELECT PRTCheckPriviledge (?,?)");
    					lPStmt.setInt(1, lUserIndex);
    					lPStmt.setInt(2, 12);
    					lPStmt.execute();
    					lRs = lPStmt.getResultSet();
    					if(lRs != null)
    					{
    						if(lRs.next())
    						{
    							sStatus = lRs.getString(1);

    							// An empty privilege result leaves lStatus at the login status, so
    							// the export goes ahead.
    							if(!sStatus.equals(""))
    							{
    								StringTokenizer lStok = new StringTokenizer(sStatus, JTSConstant.Char255);
    								lStatus = Integer.parseInt(lStok.nextToken().trim());
    							}

    							if(lStatus >= 0)
    							{
    								lAddQry = new StringBuffer(100);

    								String lCabinetName = mParser.getValueOf("CabinetName");
    								lDisplayCount = mParser.getValueOf("DisplayCount");

    								lServerProperty.getUserId(lCabinetName);
    								lServerProperty.getUserPwd(lCabinetName);

    								// The report file is created only for an export; a count
    								// request opens no file and leaves lFileName null, so nothing
    								// is deleted on failure.
    								if(!lDisplayCount.equalsIgnoreCase("Y"))
    								{			
    									StringBuffer strbuf = new StringBuffer(25);

    									strbuf.append(System.getProperty("user.dir"));
    									File lPage = new File(strbuf.toString(),"SystemReports");

    									if(!lPage.exists())
    										lPage.mkdir();

    									strbuf.append(File.separatorChar);
    									strbuf.append("SystemReports");

    									strbuf.append(File.separatorChar);
    									GregorianCalendar now = new GregorianCalendar();
    									String lFileIdetifier="";
    									// Calendar.MONTH is zero-based, so 1 is added to it, and
    									// fields are not padded. The name includes the user id,
    									// and a numeric suffix is added when a file of that name
    									// already exists.
    									lFileIdetifier+=now.get(Calendar.YEAR)+"-"+(now.get(Calendar.MONTH)+1)+"-"+now.get(Calendar.DATE)+"-"+
    											now.get(Calendar.HOUR_OF_DAY)+"-"+now.get(Calendar.MINUTE)+"-"+now.get(Calendar.SECOND);
    									lFileName = strbuf.toString()+"Audit_Report_"+lFileIdetifier+"_"+lUserDBId+".csv";
    									// Suffixes count up from 1 until a name is free: for user
    									// 42, an existing "..._42.csv" leads to "..._42_1.csv",
    									// then "..._42_2.csv".
    									for(int lSuffix = 1; new File(lFileName).exists(); lSuffix++)
    										lFileName = strbuf.toString()+"Audit_Report_"+lFileIdetifier+"_"+lUserDBId+"_"+lSuffix+".csv";
    									lFOS = new FileOutputStream(lFileName);
    									lBOS = new BufferedOutputStream(lFOS, lFileSize);
    								}

    								if(lDisplayCount.equalsIgnoreCase("Y"))
    								{
    									// Both query forms share the FROM and WHERE clauses built
    									// below, so a count matches the rows that an export with
    									// the same filters writes.
    									lAddQry.append(" SELECT count(*)");
    								}
    								else
    								{
    									lAddQry.append(" SELECT AuditLogIndex,");
    									lAddQry.append(" ActionId,");
    									// Action and user names come from per-row subqueries;
    									// category codes C, D, F and A are spelled out, and other
    									// codes pass through unchanged.
    									lAddQry.append(" (SELECT ActionName FROM PDBAuditAction WHERE ActionId = nadt.ActionId)   as ActionName,");
    									lAddQry.append(" (SELECT UserName FROM PDBUser WHERE UserIndex = nadt.UserIndex) as UserName,");
    									lAddQry.append("( Case   When Category = 'C' Then 'Cabinet'   When Category = 'D' Then 'Document'");  
    									lAddQry.append("    When Category = 'F' Then 'Folder'   When Category =  'A' Then 'Action Item'   Else Category");   
    									lAddQry.append("  End ) as Category,");

    									// GetNameOrPath is called with 'A', 'N' or 'P' to fill the
    									// columns aliased as type, name and path, for both the
    									// active and the subsidiary object.
    									lAddQry.append(" GetNameOrPath(ActiveObjectType, ActiveObjectId, ActionId, 'A') as ActiveObjectType,");
    									lAddQry.append(" ActiveObjectId,");
    									lAddQry.append(" GetNameOrPath(ActiveObjectType, ActiveObjectId, ActionId, 'N') as ActiveObjectName,");
    									lAddQry.append(" GetNameOrPath(ActiveObjectType, ActiveObjectId, ActionId, 'P')  as ActiveObjectPath,");

    									lAddQry.append(" GetNameOrPath(SubsdiaryObjectType, SubsdiaryObjectId, ActionId, 'A')  as SubsdiaryObjectType,");
    									// A subsidiary id of -1 is exported as NULL, which becomes
    									// an empty CSV field.
    									lAddQry.append(" (Case When \tSubsdiaryObjectId = -1 Then Null  Else SubsdiaryObjectId  End ) as SubsdiaryObjectId,");
    									lAddQry.append(" GetNameOrPath(SubsdiaryObjectType, SubsdiaryObjectId, ActionId, 'N')  as SubsdiaryObjectName,");
    									lAddQry.append(" GetNameOrPath(SubsdiaryObjectType, SubsdiaryObjectId, ActionId, 'P')  as SubsdiaryObjectPath,");

    									lAddQry.append(" Comment,");
    									lAddQry.append(" TO_CHAR(TIMESTAMP, 'YYYY-MM-DD HH24:MI:SS') as DateTime,");
    									lAddQry.append(" UserIndex");
    								}
    								lAddQry.append(" FROM PDBNewAuditTrail_Table nadt");
    								// The always-true condition lets each optional filter begin
    								// with AND, whatever filters come before it.
    								lAddQry.append(" WHERE (1 = 1)");

    								// Values bound to the query's placeholders, in order
    								List<Object> lQryParams = new ArrayList<Object>();

    								String lCategory = mParser.getValueOf("Category");
    								if(!(lCategory.equals("")))
    								{
    									lAddQry.append(" AND Category = ?");
    									// Only the first character of the trimmed value is
    									// compared, so "Document" filters on 'D'; ObjectType below
    									// works the same way.
    									lQryParams.add(String.valueOf(lCategory.trim().charAt(0)));
    								}

    								String lDateFrom = mParser.getValueOf("DateFrom");
    								if(!(lDateFrom.equals("")))
    								{
    									// Bounds are passed as text and converted by to_timestamp
    									// with the 'YYYY-MM-DD HH24:MI:SS' pattern, and both
    									// bounds are inclusive.
    									lAddQry.append(" AND TIMESTAMP >= to_timestamp(?, 'YYYY-MM-DD HH24:MI:SS')");
    									lQryParams.add(lDateFrom.trim());
    								}

    								String lDateTo = mParser.getValueOf("DateTo");
    								if(!(lDateTo.equals("")))
    								{
    									lAddQry.append(" AND TIMESTAMP <= to_timestamp(?, 'YYYY-MM-DD HH24:MI:SS')");
    									lQryParams.add(lDateTo.trim());
    								}

    								// One placeholder is added per ActionId field: with three
    								// fields, the first value comes from getFirstValueOf and the
    								// loop runs twice (count 3, then 2), giving "IN (?,?,?)". A
    								// non-numeric id is reported as -1012.
    								int lNoOfActions = mParser.getNoOfFields("ActionId");
    								if(lNoOfActions>0)
    								{
    									lAddQry.append(" AND ActionId IN ");
    									lAddQry.append("(");
    									lAddQry.append("?");
    									lQryParams.add(Long.valueOf(mParser.getFirstValueOf("ActionId", 0).trim()));

    									while(lNoOfActions>1)
    									{
    										lAddQry.append(",");
    										lAddQry.append("?");
    										lQryParams.add(Long.valueOf(mParser.getNextValueOf("ActionId").trim()));
    										lNoOfActions--;
    									}
    									lAddQry.append(")");
    								}

    								String lObjectType = mParser.getValueOf("ObjectType");
    								if(!(lObjectType.equals("")))
    								{
    									lAddQry.append(" AND ActiveObjectType = ?");
    									lQryParams.add(String.valueOf(lObjectType.trim().charAt(0)));
    								}

    								String lObjectId = mParser.getValueOf("ObjectId");
    								if(!(lObjectId.equals("")))
    								{
    									lAddQry.append(" AND ActiveObjectId = ?");
    									lQryParams.add(Long.valueOf(lObjectId.trim()));
    								}

    								// CSV column header
    								if(!lDisplayCount.equalsIgnoreCase("Y"))
    								{
    									lColHeader.append("AuditLogIndex").append(",ActionId").append(",ActionName").append(",UserName");
    									lColHeader.append(",Category").append(",ActiveObjectType").append(",ActiveObjectId").append(",ActiveObjectName");
    									lColHeader.append(",ActiveObjectPath").append(",SubsdiaryObjectType").append(",SubsdiaryObjectId").append(",SubsdiaryObjectName");
    									lColHeader.append(",SubsdiaryObjectPath").append(",Comment").append(",DateTime").append(",UserIndex");
    									// The header has no line feed after it and no comma after
    									// its last name; each data row starts with a line feed
    									// instead, so the file ends without a trailing newline.
    									// Bytes are encoded with
    									// DatabaseTransactionServer.charSet.
    									lBOS.write(lColHeader.toString().getBytes(DatabaseTransactionServer.charSet));
    									lBOS.flush();
    								}

    								// The plain Statement is closed and lstmt now refers to the
    								// query statement, so the later close calls reach it.
    								PreparedStatement lQryStmt = mDbCon.prepareStatement(lAddQry.toString());
    								lstmt.close();
    								lstmt = lQryStmt;
    								// Values bind in the order their clauses were appended, since
    								// lQryParams grew alongside lAddQry.
    								for(int lParamIdx = 0; lParamIdx < lQryParams.size(); lParamIdx++)
    								{
    									lQryStmt.setObject(lParamIdx + 1, lQryParams.get(lParamIdx));
    								}
    								lQryStmt.execute();

    								lRs = lQryStmt.getResultSet();

    								if(lRs != null)
    								{

    									if(lDisplayCount.equalsIgnoreCase("Y"))
    									{
    										if(lRs.next())
    										{
    											lCount = String.valueOf(lRs.getInt(1));
    										}
    									}
    									else
    									{
    										while(lRs.next())
    										{
    											lNoOfRecords++;

    											lBOS.write(lLineFeed.getBytes(DatabaseTransactionServer.charSet));
    											for(int lCtr = 1; lCtr < lNoOfCols; ++lCtr)
    											{
    												// wasNull must follow getString, because it reports
    												// on the last column read. A value ab"c with a
    												// trailing space is trimmed, its quote is doubled,
    												// and it is wrapped in quotes, becoming "ab""c".
    												lTemp = lRs.getString(lCtr);

    												// A null column becomes an empty field and other
    												// values are trimmed, their double quotes doubled, and
    												// wrapped in double quotes.
    												// Every field, the last included, is followed by a
    												// comma.
    												lBOS.write(((lRs.wasNull())?"":("\""+lTemp.trim().replace("\"", "\"\"")+"\"")).getBytes(DatabaseTransactionServer.charSet));
    												lBOS.write(lColSeptr.getBytes(DatabaseTransactionServer.charSet));
    											}
    											lTemp = lRs.getString(lNoOfCols);

    											lBOS.write(((lRs.wasNull())?"":("\""+lTemp.trim().replace("\"", "\"\"")+"\"")).getBytes(DatabaseTransactionServer.charSet));
    											lBOS.write(lColSeptr.getBytes(DatabaseTransactionServer.charSet));

    										}
    										lBOS.flush(); 
    									}
    								}
    							}
    						}
    					}
    				}
    			}	
    		}
            
            // The query buffer is reused to build the reply XML.
            lAddQry = new StringBuffer(100); 
            
            lAddQry.append(mGenerator.createOutputFile("NGOExportAuditTrail"));
            lAddQry.append(mGenerator.writeValueOf("Status", String.valueOf(lStatus)));
            if(lStatus < 0)
            {
	            lAddQry.append(mGenerator.writeValueOf("Error", JTSDBError.getMessage(lStatus, mDbCon, lUserDBId)));
            }
            else
            {
                if(lDisplayCount.equalsIgnoreCase("Y"))
                {
                    lAddQry.append(mGenerator.writeValueOf("Count", lCount));
                }
                else
                {
	                lAddQry.append(mGenerator.writeValueOf("AuditReportFileName", lFileName));
	                lAddQry.append(mGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(lNoOfRecords)));
                }  
            }
            lAddQry.append(mGenerator.closeOutputFile("NGOExportAuditTrail"));
            
            
            // The commit comes after the reply is built; on this path the rollback in finally has
            // nothing left to undo.
            mDbCon.commit();
        
            mErrString = null;
            if (lRs != null) 					lRs.close();
            if (lstmt != null)					lstmt.close();
            if (lPstmt != null) 				lPstmt.close();
            if (lFOS != null)					lFOS.close();
            if (lBOS != null) 				lBOS.close();
            	            
        } 
        catch (SQLException mExp) 
        {
            DatabaseTransactionServer.errorlog.debug("", mExp);
            mErrCode = -1003;
            // With a driver error code of 0, the text comes from JTSSQLError for the SQL state,
            // with the state appended; otherwise the driver's message is used.
            if (mExp.getErrorCode() == 0)
                mErrString = new JTSSQLError(mExp.getSQLState()).getMessage() + "(SQL State : " + mExp.getSQLState() + ")";
            else
                mErrString = mExp.getMessage();
        } 
        catch (NumberFormatException mExp) 
        {
            DatabaseTransactionServer.errorlog.debug("", mExp);
            // Number and null-reference failures leave mErrString null, so the JTSException
            // carries no message.
            mErrCode = -1012;
        } 
        catch (NullPointerException mExp) 
        {
            DatabaseTransactionServer.errorlog.debug("", mExp);
            mErrCode = -1001;
        } 
        catch (Exception mExp) 
        {
            DatabaseTransactionServer.errorlog.debug("", mExp);
            mErrCode = -1000;
            mErrString = mExp.toString();
        } 
        catch (Error mExp) 
        {
            DatabaseTransactionServer.errorlog.debug("", mExp);
            mErrCode = -1000;
            mErrString = mExp.toString();
        } 
        finally 
        {
            try {
                try {
                    // Rollback runs on every exit; after an error it discards uncommitted work,
                    // and its own failure is ignored so the recorded error is still thrown.
                    mDbCon.rollback();
                } catch (Exception mRollbackExp) {
                }
                if (lRs != null) 					lRs.close();
                if (lstmt != null)					lstmt.close();
                if (lPstmt != null) 				lPstmt.close();
                if (lPStmt != null) 				lPStmt.close();
                if (lFOS != null)					lFOS.close();
                if (lBOS != null) 				lBOS.close();
                
            } catch (Exception mExp) {
                //intentionally left blank
            }
            
            if (mErrCode != 0) 
            {
                // A failed export deletes the partly written report before the exception is
                // raised.
                if (lFileName != null)
                    new File(lFileName).delete();
                throw new JTSException(mErrCode, mErrString);
            }
        }
        
    return lAddQry.toString();
    }
}
