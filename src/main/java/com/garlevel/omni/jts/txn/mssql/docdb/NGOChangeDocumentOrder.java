/*
 * Reorders documents inside a folder by sending the folder index and a packed list of
 * document/order-number pairs to the PRTChangeDocumentOrder stored procedure, then turns the
 * procedure's reply into XML. execute reads the user id, folder index and repeated
 * DocumentIndex/DocOrderNo fields from the request parser, binds them to nine parameters, applies
 * a per-cabinet query timeout and runs the call. A status read from the first result set decides
 * what goes between the generator's open and close tags: either an Error element, or a Documents
 * list built from the second result set. Failures are logged and mapped to numeric codes, which
 * are thrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOChangeDocumentOrder extends com.garlevel.omni.jts.txn.NGOServerInterface
{
	/**
	 * Returns the finished XML reply and expects the parser to already hold the request. Only the
	 * statement is closed here; the connection is left open for the caller.
	 */
	public String execute(Connection con,com.garlevel.omni.jts.cmgr.XMLParser objXMLParser, com.garlevel.omni.jts.cmgr.XMLGenerator objXMLGen)throws JTSException
	{
		StringBuffer strBufChangeDocumentOrder=null;
		CallableStatement csChangeDocumentOrder=null;
		ResultSet rsChangeDocumentOrder=null;
		// mainCode stays 0 on success. Each catch block sets a nonzero code, and finally turns
		// that code and subject into a JTSException.
		int mainCode=0;
		String subject=null;

		int intUserDBId=0;
		try
		{
			// The parameters are bound in this order: 1 user id, 2 host name, 3 folder index, 4
			// document count, and 5 to 9 up to five packed chunks of pairs.
			csChangeDocumentOrder=con.prepareCall("exec PRTChangeDocumentOrder ?,?,?,?,?,?,?,?,?");
			//Input Values
			intUserDBId=Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
			int intNoOfDocuments=0;
			int intFolderIndex=0;
			// Index of the parameter that will receive the next full chunk; it starts at 5 and the
			// packing loop never advances it past 9.
			int intParamIndex=5;
			StringBuffer strDocumentIndex=null;
			StringBuffer strLastValue=null;
			csChangeDocumentOrder.setInt(1, intUserDBId);
                                            csChangeDocumentOrder.setString(2, com.garlevel.omni.jts.srvr.DatabaseTransactionServer.hostName);
                                            intFolderIndex=Integer.parseInt(objXMLParser.getValueOf("FolderIndex"));
                                            csChangeDocumentOrder.setInt(3, intFolderIndex);
			int intDocumentIndexLength=0;
			// With no DocumentIndex fields, the count and all five chunk parameters are sent as
			// SQL NULL.
			intNoOfDocuments=objXMLParser.getNoOfFields("DocumentIndex");
			if(intNoOfDocuments>0)
			{
				csChangeDocumentOrder.setInt(4, intNoOfDocuments);
			}
			else
			{
				csChangeDocumentOrder.setNull(4, Types.INTEGER);
			}
			//Pack "DocumentIndex#DocOrderNo," pairs into chunks of at most 255 chars, one per parameter 5 to 9
			if(intNoOfDocuments>0)
			{
				// The first pair seeds the first chunk without a length check. Each pair ends with
				// a comma, so index 101 with order 3 becomes "101#3,".
				strDocumentIndex=new StringBuffer(255);	
				strDocumentIndex.append(objXMLParser.getFirstValueOf("DocumentIndex"));
				strDocumentIndex.append("#");
				strDocumentIndex.append(objXMLParser.getFirstValueOf("DocOrderNo"));
				strDocumentIndex.append(",");
				strLastValue=null;	
				intDocumentIndexLength=strDocumentIndex.length();
				for(int intCounter=1;intCounter<intNoOfDocuments;intCounter++)
				{
					strLastValue=new StringBuffer();	
					strLastValue.append(objXMLParser.getNextValueOf("DocumentIndex"));
					strLastValue.append("#");
					strLastValue.append(objXMLParser.getNextValueOf("DocOrderNo"));
					strLastValue.append(",");
					// Example: if the chunk holds 252 characters and the next pair "101#3," adds
					// 6, the total is 258, which is over 255. The chunk is then bound to the
					// current parameter and this pair starts a new chunk. A pair that brings the
					// total to exactly 255 still fits.
					if((intDocumentIndexLength+strLastValue.length())<=255)
					{
						intDocumentIndexLength+=strLastValue.length();
						strDocumentIndex.append(strLastValue);
						strLastValue=null;
					}
					else
					{
						// When the chunk that is already full would have to go to parameter 9,
						// there is no later slot. The loop stops, and this pair and any pairs
						// after it are not packed.
						if(intParamIndex==9)
							break;
						else
						{
							csChangeDocumentOrder.setString(intParamIndex,strDocumentIndex.toString());
							intParamIndex++;
							strDocumentIndex=null;
							strDocumentIndex=new StringBuffer(255);
							strDocumentIndex.append(strLastValue);
							strLastValue=null;
							intDocumentIndexLength=strDocumentIndex.length();
						}
					}
				}
				// The open chunk is bound here after the loop, whether the loop ran to the end or
				// stopped at the break.
				csChangeDocumentOrder.setString(intParamIndex,strDocumentIndex.toString());
				intParamIndex++;
			}
			// Remaining chunk slots up to 9 are set to NULL so that every placeholder has a value
			// before execute.
			for(;intParamIndex<=9;intParamIndex++)
			{
				csChangeDocumentOrder.setNull(intParamIndex,Types.CHAR);
			}
			//Set The timeOut Before Executing The Procedure
            csChangeDocumentOrder.setQueryTimeout(com.garlevel.omni.jts.srvr.ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));
            //Execute The Procedure
			csChangeDocumentOrder.execute();
			//Get The First ResultSet
			int	intStatus=0;
			strBufChangeDocumentOrder=new StringBuffer(500);
			strBufChangeDocumentOrder.append(objXMLGen.createOutputFile("NGOChangeDocumentOrder"));
			// The first result set carries the status in column 1. If there is no row, intStatus
			// stays 0 and the reply is handled as a success.
			rsChangeDocumentOrder=csChangeDocumentOrder.getResultSet();
			if(rsChangeDocumentOrder!=null)
			{
				if(rsChangeDocumentOrder.next())
					intStatus=rsChangeDocumentOrder.getInt(1);
				strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("Status",String.valueOf(intStatus)));
				// A negative status is turned into a message through JTSDBError for this user. No
				// document list is written in that case.
				if(intStatus<0)
				{
					strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("Error",JTSDBError.getMessage(intStatus,con,intUserDBId)));
				}
				else
				{
					// For a zero or positive status, the second result set, when present, lists
					// documents. Each row becomes one Document element.
					if(csChangeDocumentOrder.getMoreResults())
					{
						rsChangeDocumentOrder=csChangeDocumentOrder.getResultSet();
						strBufChangeDocumentOrder.append("<Documents>\n");
						while(rsChangeDocumentOrder.next())
						{
							String strColumnValue=null;
							strBufChangeDocumentOrder.append("<Document>\n");
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("DocumentIndex",rsChangeDocumentOrder.getString(1)));
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("DocumentVersionNo",rsChangeDocumentOrder.getString(2)));
							// Nullable columns are read into strColumnValue and checked with
							// wasNull, so a SQL NULL is written as null instead of being trimmed.
							// Columns passed straight to writeValueOf are written exactly as
							// returned.
							strColumnValue=rsChangeDocumentOrder.getString(4);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("DocumentName",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("OwnerIndex",rsChangeDocumentOrder.getString(5)));
							strColumnValue=rsChangeDocumentOrder.getString(6);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("CreationDateTime",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(7);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("RevisedDateTime",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(8);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("AccessDateTime",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strBufChangeDocumentOrder.append("<DataDefinition>\n");
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("DataDefIndex",rsChangeDocumentOrder.getString(9)));
							strBufChangeDocumentOrder.append("</DataDefinition>\n");
							strColumnValue=rsChangeDocumentOrder.getString(10);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("VersionFlag",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(11);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("AccessType",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(12);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("DocumentType",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("CreatedByApp",rsChangeDocumentOrder.getString(13)));
							// ISIndex joins trimmed columns 15 and 16, each followed by '#'. For
							// example, "12" and "4" give "12#4#".
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("ISIndex",rsChangeDocumentOrder.getString(15).trim()+"#"+rsChangeDocumentOrder.getString(16).trim()+"#"));
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("NoOfPages",rsChangeDocumentOrder.getString(17)));
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("DocumentSize",rsChangeDocumentOrder.getString(18)));
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("FTSDocumentIndex",rsChangeDocumentOrder.getString(19)));
							strColumnValue=rsChangeDocumentOrder.getString(20);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("ODMADocumentIndex",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(21);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("EnableLog",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(22);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("DocumentLock",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(24);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("Comment",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(25);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("Author",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(28);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("FTSFlag",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(29);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("DocStatus",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(30);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("ExpiryDateTime",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(31);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("FinalizedFlag",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(32);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("FinalizedDateTime",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(34);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("CheckoutStatus",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(37);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("UsefulInfo",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strColumnValue=rsChangeDocumentOrder.getString(39);
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("ACLMoreFlag",(rsChangeDocumentOrder.wasNull()?null:strColumnValue.trim())));
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("ParentFolderIndex",rsChangeDocumentOrder.getString(40)));
							strBufChangeDocumentOrder.append(objXMLGen.writeValueOf("DocOrderNo",rsChangeDocumentOrder.getString(41)));
							strBufChangeDocumentOrder.append("</Document>\n");
						}
						strBufChangeDocumentOrder.append("</Documents>\n");		
					}
                }
            }
			// The closing tag is added on every path that raised no exception, including when the
			// procedure returned no result set.
			strBufChangeDocumentOrder.append(objXMLGen.closeOutputFile("NGOChangeDocumentOrder"));
		}catch(SQLException sqlExec)
		{
			com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("",sqlExec);
			mainCode=-1003;
			// An error code of 0 with SQL state 08S01, the standard communication-failure state,
			// gets the JTSSQLError text plus the state. Other states with code 0 leave subject
			// null. Nonzero codes use the driver's message.
			if(sqlExec.getErrorCode()==0)
			{
				if(sqlExec.getSQLState().equalsIgnoreCase("08S01"))
				{
					subject=new JTSSQLError(sqlExec.getSQLState()).getMessage()+"(SQL State : "+sqlExec.getSQLState()+")";
				}
			}
			else
			{
				subject=sqlExec.getMessage();
			}
		}catch(NumberFormatException nfe)
		{
			com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("",nfe);
			// A non-numeric UserDBId or FolderIndex ends up here as code -1012, with no subject.
			mainCode=-1012;
		}catch(NullPointerException npe)
		{
			com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("",npe);
			// A null reference raised anywhere in the try block is reported as -1001, with no
			// subject.
			mainCode=-1001;
		}catch(Exception e)
		{
			com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("",e);
			mainCode=-1000;
			subject=e.toString();
		}catch(Error Err)
		{
			mainCode=-1000;
			subject=Err.toString();
		}finally
		{
			// The statement is closed first, and any failure while closing it is ignored so the
			// original error code is not replaced.
			try
			{
				if(csChangeDocumentOrder!=null)
					csChangeDocumentOrder.close();
			}catch(Exception e){}
			// If this throws, the return below is never reached. Only a zero mainCode returns the
			// built XML.
			if(mainCode!=0)
				throw new JTSException(mainCode,subject);
			return strBufChangeDocumentOrder.toString();
		}
	}
}
