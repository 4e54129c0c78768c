/*
 * Adds or updates a document's global index values through the PRTAddGlobalIndexToDocument stored
 * procedure and returns the result as XML. Each IndexId, IndexType and IndexValue triple is joined
 * into one delimited string. That string is split across up to twenty 255-character parameters for
 * a single procedure call. Values of type T are sent only as a placeholder in that call. When the
 * procedure reports status 0, they are then written one by one into PDBTEXTGLOBALINDEX through a
 * second statement on the same connection.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGOAddGlobalIndexToDocument extends NGOServerInterface
{
	public NGOAddGlobalIndexToDocument()
	{
	}

	/**
	 * Returns the response XML built from the procedure's output parameters; any caught failure
	 * instead sets an error code, and the finally block turns that into a JTSException.
	 */
	public String execute( Connection con, XMLParser xmlParser,
			XMLGenerator xmlGen ) throws JTSException
	{
		CallableStatement	outputStatement	= null;
		int					errCode			= 0;
		String				errDescription	= null;
		StringBuffer		buffer			= null;
		
		try
		{
                    outputStatement = con.prepareCall("exec PRTAddGlobalIndexToDocument ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
			
			// A non-numeric UserDBId makes parseInt throw NumberFormatException, which is reported
			// as error -1012.
			int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			
			outputStatement.setInt(1, userDBId);
			outputStatement.setString(2, DatabaseTransactionServer.hostName);
			String docIndex = xmlParser.getValueOf("DocumentIndex");
			int iValue = Integer.parseInt(docIndex);
			if(docIndex != null)
			{
				outputStatement.setInt(3,iValue);			
			}
			else
			{
				outputStatement.setNull(3, java.sql.Types.INTEGER);
			} 
			// Text type index values are collected here and written separately after the procedure call
			String saveStr = new String();

			// The number of IndexId tags sets how many field triples are read; with zero, the
			// count is sent as NULL and the buffer stays empty, so parameters 5 to 24 are all
			// NULL.
			int noOfFields = xmlParser.getNoOfFields("IndexId");
			buffer = new StringBuffer(255);

			if (noOfFields > 0)
			{
				outputStatement.setInt(4,noOfFields);
				// Each field is written as id, Char255, value, Char252; for example, a field 10
				// with value abc followed by a text field 11 gives "10", Char255, "abc", Char252,
				// "11", Char255, " ", Char252.
				String indexId = xmlParser.getFirstValueOf("IndexId");
				buffer.append(indexId);
				buffer.append(JTSConstant.Char255);
                                // For a text field the buffer gets a single space in place of the
                                // value, and the id and value pair is added to saveStr in the same
                                // delimited form.
                                if (xmlParser.getFirstValueOf("IndexType").trim().equalsIgnoreCase("T"))
                                {
                                    buffer.append(" ");
                                    saveStr = saveStr + indexId;
                                    saveStr = saveStr + JTSConstant.Char255;
                                    saveStr = saveStr + xmlParser.getFirstValueOf("IndexValue");
                                    saveStr = saveStr + JTSConstant.Char252; 

                                }
                                else
                                    buffer.append(xmlParser.getFirstValueOf("IndexValue"));
                                
				buffer.append(JTSConstant.Char252);
				
				// The remaining fields are read with getNextValueOf, taking one IndexId, IndexType
				// and IndexValue per pass so the three stay paired by position.
				for (int i = 1; i < noOfFields; i++)
				{
					 indexId = xmlParser.getNextValueOf("IndexId");
					
					buffer.append(indexId);
					buffer.append(JTSConstant.Char255);                                    
                                    if (xmlParser.getNextValueOf("IndexType").trim().equalsIgnoreCase("T"))
                                    {
                                        buffer.append(" ");
                                        saveStr = saveStr + indexId;
                                        saveStr = saveStr + JTSConstant.Char255;
                                        saveStr = saveStr + xmlParser.getNextValueOf("IndexValue");
                                        saveStr = saveStr + JTSConstant.Char252; 

                                    }
                                    else
                                        buffer.append(xmlParser.getNextValueOf("IndexValue"));
                                    
					buffer.append(JTSConstant.Char252);
				}
			}
			else
			{
				outputStatement.setNull(4, java.sql.Types.INTEGER);
			}

			String tempStr = buffer.toString();
			
		// Index data is passed in chunks of 255 characters over parameters 5 to 24
		for (int i = 5; i < 25; i++)
		{
			// For a 600-character string, parameter 5 gets the first 255, parameter 6 the next
			// 255, parameter 7 the last 90, and parameters 8 to 24 are NULL; the twenty parameters
			// hold at most 5100 characters.
			if (tempStr.length( ) > 255)
			{
				outputStatement.setString( i, tempStr.substring( 0, 255) );
				tempStr = tempStr.substring(255) ;
			}
			else
			{
				if (tempStr.length( ) > 0)
				{
					outputStatement.setString(i,tempStr);
					tempStr = "";
				}
				else
				{
					outputStatement.setNull( i, java.sql.Types.CHAR);
				}
			}
		}
			String sDateTime = xmlParser.getValueOf("CurrentDateTime");
			// An empty CurrentDateTime is sent as SQL NULL.
			if (!sDateTime.equals(""))
				outputStatement.setString(25,sDateTime);
			else
				outputStatement.setNull(25, java.sql.Types.CHAR);
			String rightsFlag = xmlParser.getValueOf("RightsFlag");
  
            // A missing RightsFlag defaults to "Y"; otherwise the trimmed value is sent.
            if(rightsFlag.equals(""))
        	outputStatement.setString(26, "Y");
			else
				outputStatement.setString(26, rightsFlag.trim());

			// Parameter 27 is always NULL here; parameters 28 to 30 return the status, the locking
			// user's id and a lock message.
			outputStatement.setNull(27, java.sql.Types.CHAR);
			outputStatement.registerOutParameter(28,java.sql.Types.INTEGER);
			outputStatement.registerOutParameter(29,java.sql.Types.SMALLINT);
			outputStatement.registerOutParameter(30,java.sql.Types.CHAR);

			// The query timeout is looked up per cabinet name.
			outputStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			outputStatement.execute();
			 
			// Parse output
			buffer = new StringBuffer(500);
			// The buffer that carried the index data is reused here to build the response XML.
			buffer.append(xmlGen.createOutputFile("NGOAddGlobalIndexToDocument"));
			int iStatus= outputStatement.getInt(28);
			buffer.append(xmlGen.writeValueOf("Status",String.valueOf(iStatus)));
			// Lock related statuses also report the locking user and lock message
			if(iStatus==-50021||iStatus==-50026||iStatus==-50147||iStatus==-50192)
			{
				// LockMessage is written as returned, even when NULL; the Error element falls back
				// to the stored message for the status only when parameter 30 is NULL.
				buffer.append(xmlGen.writeValueOf("LockByUser",String.valueOf(outputStatement.getInt(29))));
				String sGetMessage = null;
				
				sGetMessage= outputStatement.getString(30);
				buffer.append(xmlGen.writeValueOf("LockMessage",sGetMessage));
				if(sGetMessage == null)
					sGetMessage = JTSDBError.getMessage(iStatus,con,userDBId);
				buffer.append(xmlGen.writeValueOf("Error",sGetMessage));
			}
			
			else if (iStatus<0)
			{
				// Any other negative status gets its message from JTSDBError, while a status of
				// zero or above writes only Status.
				buffer.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(iStatus,con,userDBId)));
			}
			buffer.append(xmlGen.closeOutputFile("NGOAddGlobalIndexToDocument"));

			// The statement is closed and set to null before the text updates, so the finally
			// block skips it.
			outputStatement.close();
			outputStatement = null;
                        // Write the collected text type index values
                        if ((!saveStr.equals("")) && (iStatus == 0))
                        {      
                            
                            // Pairs are split on Char252 and then on Char255; StringTokenizer
                            // drops empty tokens, so a pair with an empty value yields only its
                            // id, which leaves tempString2 empty and stores a NULL CLOB.
                            StringTokenizer strTok = new StringTokenizer(saveStr, JTSConstant.Char252);
                            String tempString1 = "";
                            String tempString2 = "";
                            PreparedStatement s = null;
                            String updateQuery ="UPDATE PDBTEXTGLOBALINDEX SET TEXTVALUE = ? WHERE DOCUMENTINDEX = ? "+
                                  " AND DATAFIELDINDEX = ?";
                            
                            s = con.prepareStatement(updateQuery);                                    
                        
                            int dataFieldIndex = 0;
                            try
                            {
                            while(strTok.hasMoreTokens())
                            {
            
                                    tempString1 = strTok.nextToken();
                                    StringTokenizer strTok2 = new StringTokenizer(tempString1,JTSConstant.Char255);
            
                                        tempString2 = "";
            
                                        if(strTok2.hasMoreTokens())
                                          dataFieldIndex = Integer.parseInt(strTok2.nextToken());          
                                        
            
                                        if(strTok2.hasMoreTokens())
                                                tempString2= strTok2.nextToken();                                   
            
                                        if(!tempString2.equals(""))
                                        {                  
                                            // Text values may be long, so they are passed as a character stream
                                            byte[] byeBuff = new byte[tempString2.length()];
                                            byte[] byeBuff1 = tempString2.getBytes();
                                            java.io.InputStream inptStream = new ByteArrayInputStream(byeBuff1);
                                            s.setCharacterStream(1, new StringReader(tempString2), tempString2.length());
            
                                        }
                                        else
                                        {
                                            s.setNull(1, java.sql.Types.CLOB);  
                                        }
                                        // Each row is matched by the document index parsed at the
                                        // start and by the field id taken from the pair.
                                        s.setInt(2, iValue);
                                        s.setInt(3, dataFieldIndex);
                                        s.executeUpdate();  
                            
                            }    
                            }
                            finally
                            {
                            // The update statement is closed even when an update throws; the
                            // exception then reaches the outer catch blocks.
                            if (s!=null)
                            {
                              s.close();
                              s = null;
                            }
                            }
                        }

		}
		catch (SQLException se)
		{
			DatabaseTransactionServer.errorlog.debug("",se);
			errCode = -1003;
			// A description is set only for driver error code 0 with state 08S01, or else from the
			// driver message for a non-zero code; other states with code 0 leave it null.
			if(se.getErrorCode() == 0)
			{
				if(se.getSQLState().equalsIgnoreCase("08S01"))  //Communication Link Error.
					errDescription = new JTSSQLError(se.getSQLState()).getMessage() + "(SQL State : "+se.getSQLState()+")";
			}
			else
				errDescription = se.getMessage();
		}

		catch (NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			// This covers a non-numeric UserDBId, DocumentIndex or saved field id.
			errCode = -1012;
		}
		catch (NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			errCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errDescription = e.toString();
		}
		catch (Error err)
		{
			errCode = -1000;
			errDescription = err.toString();
		}
		finally
		{
			try
			{
				// Close errors are ignored so that the error code set by a catch block is still
				// thrown as a JTSException.
				if (outputStatement != null)
				{
					outputStatement.close();
					outputStatement = null;
				}
			}
			catch (Exception e){}

			if (errCode != 0)
				throw new JTSException(errCode, errDescription);
		}
		return buffer.toString();
	}

}
