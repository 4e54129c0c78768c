/*
 * Modifies the global index values of one document through the PRTModifyGlobalIndexToObject
 * database function and returns the outcome as an XML response. execute packs every Field element
 * of the request into one delimited string for the function. Text-typed fields appear in that
 * string only with blank placeholders, and their real values are kept aside for row updates of
 * PDBTextGlobalIndex. Auto-commit is turned off first so the function call and those text updates
 * form one transaction. It is committed only after a non-negative status and rolled back
 * otherwise, with any exception turned into a JTSException.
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

public class NGOModifyGlobalIndexToDocument extends NGOServerInterface 
{  
	 /**
	  * Binds the eight function parameters in this order: user id, host name, document index,
	  * object flag D, field count, packed fields, date-time and rights flag. Every caught
	  * exception or error is mapped to a code: -1003 for SQL, -1012 for a bad number, -1001 for
	  * null and -1000 for anything else. It is then rethrown as JTSException after a rollback.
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
			// The index is kept because the text updates below use it as FoldDocindex.
			index=Integer.parseInt((parser.getValueOf("DocumentIndex")));
			pstmt.setInt(3,index);
			pstmt.setString(4,"D");
						
			// i is the packed-fields parameter; i-1 is the count, i+1 the date-time and i+2 the
			// rights flag.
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

				// The post-decrement countdown leaves NoOfFields at -1. With 3 fields the tests
				// see 3, 2, 1 and then 0, which stops the loop.
				while (NoOfFields-- > 0)
                {  
                    indexStart=parser.getStartIndex("Field",indexStart,0);
                    indexEnd=parser.getEndIndex("Field",indexStart,0);
                    AttribType=parser.getValueOf("IndexType",indexStart,indexEnd);
                    AttribType=AttribType.trim();
					
                    // Every record has three Char255-separated parts and ends with Char252. A text
                    // field gives the function its id with two blank placeholders, while its id
                    // and value go to strInsertedIndices as a pair.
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
					    // A non-text record carries id, old value and new value. For example, id
					    // 4, old A and new B become 4, A and B separated by Char255 and closed by
					    // Char252.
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
				// With no fields, both the count and the packed string are sent as SQL NULL.
				pstmt.setNull(i-1,Types.INTEGER);
				pstmt.setNull(i,Types.CHAR);
			}
			
			String CurrentDateTime=parser.getValueOf("CurrentDateTime");
			// An empty date-time or rights flag is sent as NULL, not as an empty string.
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
				strBufInputIndices.append(generator.createOutputFile("NGOModifyGlobalIndexToDocument"));
				// The function's single string column is read into RightFlag. It holds a status
				// number and, for some errors, further Char255-separated tokens.
				rs = pstmt.getResultSet();
				if(rs != null && rs.next())
					RightFlag = rs.getString(1);

				StringTokenizer strTknzerFlag =  null;
				
				if(!RightFlag.equals(""))
				{
					strTknzerFlag = new StringTokenizer(RightFlag,JTSConstant.Char255);
					// A non-numeric first token throws NumberFormatException, which ends as error
					// -1012.
					NoOfFields = Integer.parseInt(strTknzerFlag.nextToken());
	
					if(NoOfFields >= 0)
					{
						strBufInputIndices.append(generator.writeValueOf("Status","0"));
						// With text values the commit waits for the text updates below, so a
						// failure in them rolls back the procedure's changes as well.
						if(strInsertedIndices == null || strInsertedIndices.length() == 0)
							con.commit();
					}
					else
					{
						//Return error for a negative status
						strBufInputIndices.append(generator.writeValueOf("Status",String.valueOf(NoOfFields)));
						strBufInputIndices.append(generator.writeValueOf("Error",JTSDBError.getMessage(NoOfFields)));
						// For these four statuses, three more tokens are read in order as lock
						// owner, lock message and document name. A missing token makes nextToken
						// throw, which ends as error -1000.
						if(NoOfFields == -50021 || NoOfFields == -50026 || NoOfFields == -50147 || NoOfFields == -50190)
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
					con.rollback();
				}
				
				strBufInputIndices.append(generator.closeOutputFile("NGOModifyGlobalIndexToDocument"));	
				
				pstmt.close();
		// NoOfFields holds the parsed status here, or -1 when the result was empty, so text
		// updates run only after a non-negative status, and they commit it.
		if(NoOfFields >= 0)
			if(strInsertedIndices != null && strInsertedIndices.length() > 0)
			{
				//-----------------Update PDBTextGlobalIndex Table with updated Indices
				pstmt = con.prepareStatement("Update PDBTextGlobalIndex Set Textvalue = ? Where FoldDocindex = ? AND FoldDocFlag = 'D' And Datafieldindex = ?");
				
				// The -1 limit keeps empty tokens, so an empty text value still fills its slot.
				// The trailing separator adds one extra empty token, which the pair loop skips.
				// For example, id 5 value abc followed by id 7 with an empty value splits into 5,
				// abc, 7, empty, empty, which yields the pairs (5, abc) and (7, empty).
				String[] strTextTokens = strInsertedIndices.toString().split(Pattern.quote(JTSConstant.Char255), -1);
				
				String strTextValue =null ;
			    int colindx ;	
				
				for(int t = 0; t + 1 < strTextTokens.length; t += 2)
				{
					colindx = Integer.parseInt(strTextTokens[t].trim());
					strTextValue = strTextTokens[t + 1];
					
					pstmt.setInt(3,colindx);
					
					// Non-empty text is streamed with its character length; an empty value sets
					// the column to NULL.
					if(!strTextValue.equals(""))
						 pstmt.setCharacterStream(1,new StringReader(strTextValue), strTextValue.length());
					else
						pstmt.setNull(1,Types.CLOB) ;
		
					pstmt.setInt(2,index);
					pstmt.execute();
				}
				// This commit also covers the function's changes, which were left uncommitted
				// above.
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
				// The rollback undoes whatever the function call or the text updates did before
				// the failure.
				if(errorCode != 0)
					con.rollback();
				if(pstmt!= null)
					pstmt.close();
			}
			catch(Exception e)
			{
				// A cleanup failure becomes -1001 only when no earlier error was recorded, so the
				// first error is the one reported.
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
