/*
 * Modifies the global index values of one folder through PRTModifyGlobalIndexToObject, using
 * object flag F, and returns the result as XML. execute builds one delimited string from every
 * Field element and sends it to the function with the folder index. Values of text-typed fields
 * are held back and written afterwards into PDBTextGlobalIndex rows keyed by folder index and
 * field id. Auto-commit is off, so the function's work and the text updates commit together after
 * a non-negative status. A negative status, an empty result or any exception leads to a rollback.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class NGOModifyGlobalIndexToFolder extends NGOServerInterface 
{
	
	 /**
	  * Parameters are bound as user id, host name, folder index, flag F, field count, packed
	  * fields, date-time and rights flag. Exceptions and errors become codes -1003 (SQL), -1012
	  * (number format), -1001 (null) or -1000 (other) and are rethrown as JTSException.
	  */
	 public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException 
	 {
		int index=0;
        int i=0;
		int errorCode=0;
		String errorMessage=null;
		StringBuffer strInsertedIndices =null;
		StringBuffer strBufInputIndices = null;
		PreparedStatement pstmt=null;
		ResultSet rs = null;
		
		try
		{
			parser.getValueOf("CabinetName");
			
			con.setAutoCommit(false);

			pstmt = con.prepareStatement("Select PRTModifyGlobalIndexToObject(?,?,?,?,?,?,?,?)");	
			
			pstmt.setInt(1,Integer.parseInt((parser.getValueOf("UserDBId"))));
			pstmt.setString(2,DatabaseTransactionServer.hostName);
		
			// The folder index is reused as FoldDocindex in the text updates.
			index = Integer.parseInt((parser.getValueOf("FolderIndex")));
			pstmt.setInt(3,index);

			pstmt.setString(4,"F");
						
			// Parameter i takes the packed string; its neighbours i-1, i+1 and i+2 take the count,
			// date-time and rights flag.
			i=6;
			int NoOfFields=parser.getNoOfFields("Field");
			if(NoOfFields > 0)
			{
				pstmt.setInt(5,NoOfFields);

				int indexStart=0;
                int indexEnd=0;
                String AttribType=null;

				strBufInputIndices=new StringBuffer(500);				
				strInsertedIndices=new StringBuffer(500);

				// After this countdown NoOfFields is -1. For example, 2 fields run twice and then
				// the test on 0 fails and decrements it once more.
				while (NoOfFields-- > 0)
                {  
                    indexStart=parser.getStartIndex("Field",indexStart,0);
                    indexEnd=parser.getEndIndex("Field",indexStart,0);
                    AttribType=parser.getValueOf("IndexType",indexStart,indexEnd);
                    AttribType=AttribType.trim();
					
                    // A text field sends its id plus two single-space placeholders to the function
                    // and stores the id and value, each followed by Char255, in
                    // strInsertedIndices.
                    if(AttribType.equals("T"))
                    {
                        // Text values are written separately after the procedure call
                        strInsertedIndices.append(parser.getValueOf("IndexId",indexStart,indexEnd));
                        strInsertedIndices.append(JTSConstant.Char255);
						strBufInputIndices.append(parser.getValueOf("IndexId",indexStart,indexEnd));
						strBufInputIndices.append(JTSConstant.Char255);
						strInsertedIndices.append(parser.getValueOf("IndexValue",indexStart,indexEnd));
                        strInsertedIndices.append(JTSConstant.Char255);
						strBufInputIndices.append(" ");
						strBufInputIndices.append(JTSConstant.Char255);
						strBufInputIndices.append(" ");
						strBufInputIndices.append(JTSConstant.Char252);
                    }
                    else
                    {
					    // Other fields send id, old value and new value joined by Char255 and
					    // closed by Char252. For example, id 9, old X and new Y become 9, X and Y.
					    strBufInputIndices.append(parser.getValueOf("IndexId",indexStart,indexEnd));
                        strBufInputIndices.append(JTSConstant.Char255);
						strBufInputIndices.append(parser.getValueOf("OldValue",indexStart,indexEnd));
                        strBufInputIndices.append(JTSConstant.Char255);
						strBufInputIndices.append(parser.getValueOf("IndexValue",indexStart,indexEnd));
                        strBufInputIndices.append(JTSConstant.Char252);
                    }
                } 
					pstmt.setString(i,strBufInputIndices.toString());
			}
			else
			{	
				// Without fields, the count and the packed string are bound as NULL.
				pstmt.setNull(i-1,Types.INTEGER);
				pstmt.setNull(i,Types.CHAR);
			}
			
			String CurrentDateTime=parser.getValueOf("CurrentDateTime");
			// Empty strings for date-time and rights flag are bound as NULL.
			if(CurrentDateTime.equals(""))
				pstmt.setNull(i+1,Types.CHAR);
			else			
			  pstmt.setString(i+1,CurrentDateTime);

			String RightFlag=parser.getValueOf("RightsFlag");
			if(RightFlag.equals(""))
				 pstmt.setNull(i+2,Types.CHAR);
			else
			  pstmt.setString(i+2,RightFlag);
			
			pstmt.execute();		    			
			
				strBufInputIndices = new StringBuffer(100);
				
				//get function output
				strBufInputIndices.append(generator.createOutputFile("NGOModifyGlobalIndexToFolder"));
				
				// RightFlag is reused to hold the function's single text result. Its first Char255
				// token is the status.
				rs = pstmt.getResultSet();
				if(rs != null && rs.next())
					RightFlag = rs.getString(1);
				StringTokenizer strTknzerFlag =  null;
				if(!RightFlag.equals("") )
				{
					strTknzerFlag = new StringTokenizer(RightFlag,JTSConstant.Char255);
					// A first token that is not a number ends as error -1012.
					NoOfFields = Integer.parseInt(strTknzerFlag.nextToken());
				
					if(NoOfFields >= 0)
					{
						strBufInputIndices.append(generator.writeValueOf("Status","0"));
						// With text values the commit waits for the text updates below, so a
						// failure in them rolls back the procedure's work as well.
						if(strInsertedIndices == null || strInsertedIndices.length() == 0)
							con.commit();
					}
					else
					{
						strBufInputIndices.append(generator.writeValueOf("Status",String.valueOf(NoOfFields)));
						strBufInputIndices.append(generator.writeValueOf("Error",JTSDBError.getMessage(NoOfFields)));
							
						// Only status -50021 carries the three extra tokens: lock owner, lock
						// message and document name.
						if(NoOfFields == -50021)
						{
							strBufInputIndices.append(generator.writeValueOf("LockByUser",strTknzerFlag.nextToken()));
							strBufInputIndices.append(generator.writeValueOf("LockMessage",strTknzerFlag.nextToken()));
							strBufInputIndices.append(generator.writeValueOf("DocumentName",strTknzerFlag.nextToken()));
						}							
						con.rollback();
					}
				}
				else
				{
					// An empty result string counts as failure and undoes the function's work.
					con.rollback();
				}
				
				strBufInputIndices.append(generator.closeOutputFile("NGOModifyGlobalIndexToFolder"));	
		pstmt.close();	
		
		// This runs only after a non-negative status was parsed, since the field countdown
		// otherwise leaves NoOfFields at -1.
		if(NoOfFields >= 0)
			if(strInsertedIndices != null && strInsertedIndices.length() > 0)
			{
				//-----------------Update PDBTextGlobalIndex Table with updated Indices
				pstmt = con.prepareStatement("Update PDBTextGlobalIndex Set Textvalue = ? Where FoldDocindex = ? AND FoldDocFlag = 'F' And Datafieldindex = ?");
				
				// Splitting with limit -1 keeps empty values in their slots. The pair loop then
				// reads id at t and value at t+1, dropping the single trailing empty token left by
				// the final separator.
				String[] strTextTokens = strInsertedIndices.toString().split(Pattern.quote(JTSConstant.Char255), -1);
				
				String strTextValue = null;
			    int colindx;	
				
				for(int t = 0; t + 1 < strTextTokens.length; t += 2)
				{
					colindx = Integer.parseInt(strTextTokens[t].trim());
					strTextValue = strTextTokens[t + 1];
					
					pstmt.setInt(3,colindx);
					
					// Non-empty text is streamed with its length; empty text writes NULL.
					if(!strTextValue.equals(""))
						pstmt.setCharacterStream(1,new StringReader(strTextValue), strTextValue.length());
					else
						pstmt.setNull(1,Types.CLOB) ;
		
					pstmt.setInt(2,index);
					pstmt.execute();
				}
				// One commit covers both the function call and every text update, so a failed
				// update also undoes the index change.
				con.commit();
			}
							
		}
		catch(SQLException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);	
        	errorCode=-1003; 
			errorMessage= e.getMessage();
        }
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errorCode=-1012;
		}
	    catch(NullPointerException np)
		{
			DatabaseTransactionServer.errorlog.debug("",np);
			errorCode=-1001;
		}
		catch(Exception e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e); 
			errorCode=-1000;
			errorMessage= e.toString();			
        }
		catch(Error e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);	
			errorCode=-1000;
			errorMessage= e.toString();			
        }
		finally 
        {
			try
			{
				// On any recorded error the transaction is rolled back before the statement is
				// closed.
				if(errorCode != 0)
					con.rollback();
				if(pstmt!= null)
					pstmt.close();
			}
			catch(Exception e)
			{
				// A cleanup failure is reported as -1001 only if nothing failed earlier.
				if(errorCode == 0)
				{
					errorCode = -1001;
					errorMessage = e.getMessage();
				}
			}
			if(errorCode != 0)
				throw new JTSException(errorCode, errorMessage);
		}
		return strBufInputIndices.toString();
	}

}
