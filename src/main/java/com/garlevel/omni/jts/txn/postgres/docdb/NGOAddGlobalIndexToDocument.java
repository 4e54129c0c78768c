/*
 * Calls PRTAddGlobalIndexToObject to store global index values for one document and converts its
 * delimited result into an XML response. The object type is fixed to "D". The repeated IndexId and
 * IndexValue request elements are packed into one string parameter and sent together with their
 * count. Auto-commit is off; a non-negative status commits and anything else rolls back. Failures
 * are logged, mapped to error codes and raised as a JTSException from the finally block after
 * rollback.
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

public class NGOAddGlobalIndexToDocument extends NGOServerInterface
{
	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
	{
		int errCode = 0;
		String 		errMsg = null;
		StringBuffer xmlBuff = null; 
		PreparedStatement stmt=null;
		
		try
		{
			con.setAutoCommit(false);
			String callFunction = "select PRTAddGlobalIndexToObject(?,?,?,?,?,?,?,?,?)";
			stmt = con.prepareStatement(callFunction);
			
			stmt.setInt(1,Integer.parseInt(xmlParser.getValueOf("UserDBId")));
			stmt.setString(2,DatabaseTransactionServer.hostName);
        
			// An empty DocumentIndex is sent as NULL; a non-numeric one fails with -1012.
			if(!(xmlParser.getValueOf("DocumentIndex").equals("")))
				stmt.setInt(3,Integer.parseInt(xmlParser.getValueOf("DocumentIndex")));
			else
				stmt.setNull(3,Types.INTEGER);

			String objectType = new String("D");
			stmt.setString(4,objectType);

			String IndexIdStr="";
			int indexCount=0;
			// With no IndexId elements, both the count and the packed list below are sent as NULL.
			indexCount=xmlParser.getNoOfFields("IndexId");		
			if(indexCount>0)
				stmt.setInt(5,indexCount);
			else
				stmt.setNull(5,Types.INTEGER);

		// Pairs of index id and value, separated by Char255 and terminated by Char252
		if(indexCount>0)
		{
			StringBuffer stringTempBuff	= new StringBuffer();
			// getFirstValueOf and getNextValueOf walk IndexId and IndexValue in step, so the j-th
			// id pairs with the j-th value. For example, ids 5 and 8 with values A and B pack as 5
			// Char255 A Char252 8 Char255 B Char252.
			stringTempBuff.append(xmlParser.getFirstValueOf("IndexId"));
			stringTempBuff.append(JTSConstant.Char255);
			stringTempBuff.append(xmlParser.getFirstValueOf("IndexValue"));
			stringTempBuff.append(JTSConstant.Char252);

			for(int j=1;j<indexCount;j++)
			{
				stringTempBuff.append(xmlParser.getNextValueOf("IndexId"));
				stringTempBuff.append(JTSConstant.Char255);
				stringTempBuff.append(xmlParser.getNextValueOf("IndexValue"));
				stringTempBuff.append(JTSConstant.Char252);
			}
		IndexIdStr = stringTempBuff.toString();
		}

			if(IndexIdStr.equals(""))
				stmt.setNull(6,Types.LONGVARCHAR);	 
			else
				stmt.setString(6,IndexIdStr);

			String strtemp=xmlParser.getValueOf("CommitFlag");
			// Only the first character is sent; an empty CommitFlag, like an empty CheckRightFlag
			// below, defaults to 'Y'.
			char commitFlag=strtemp.equals("")?'Y':strtemp.charAt(0);
			stmt.setString(7,String.valueOf(commitFlag));

			strtemp=xmlParser.getValueOf("CreationDateTime");
			if(strtemp.equals(""))
				stmt.setNull(8,Types.CHAR);
			else
				stmt.setString(8,strtemp);

			strtemp=xmlParser.getValueOf("CheckRightFlag");
			char checkRightFlag=strtemp.equals("")?'Y':strtemp.charAt(0);
			stmt.setString(9,String.valueOf(checkRightFlag));

			stmt.execute();

			xmlBuff= new StringBuffer(500);

			String funcName = new String("NGOAddGlobalIndexToDocument");
			xmlBuff = new StringBuffer();
			xmlBuff.append(xmlGen.createOutputFile(funcName));
			ResultSet rs=null;
			String outputdata="";
			int status=-1;

			outputdata="";
			rs=stmt.getResultSet();
			if(rs!=null)
				if(rs.next())
				{
					outputdata=rs.getString(1);
					if(!outputdata.equals(""))
					{
						StringTokenizer st = new StringTokenizer(outputdata,JTSConstant.Char255);
						// If the string holds no token, status stays -1, so the call is rolled
						// back without a Status element.
						if(st.hasMoreTokens())
						{
							status = Integer.parseInt(st.nextToken().trim());
							xmlBuff.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
						}
						if(status<0)
						{
							xmlBuff.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status)));
							String temp="";
							String lockByUser = "";
							String lockMessage = "";
							// For these status codes the result may carry lock details: the next
							// token is written as LockByUser and the one after it as LockMessage.
							// If the first is present but the second is missing,
							// NoSuchElementException is caught as a generic Exception (-1000).
							if(status==-50021||status==-50026||status==-50147||status==-50190||status==-50192) 
 							{
								if(st.hasMoreTokens())
								{
									temp=st.nextToken();
									lockByUser=temp.equals("")?null:temp.trim();
									xmlBuff.append(xmlGen.writeValueOf("LockByUser",lockByUser));

 									temp=st.nextToken().trim();
 									lockMessage=temp.equals("")?null:temp.trim();
 									xmlBuff.append(xmlGen.writeValueOf("LockMessage",lockMessage));
								}
							}
						}
					}
					// Closing and clearing the statement here means the finally block skips its
					// own close.
					stmt.close();
					stmt=null;
				}
			xmlBuff.append(xmlGen.closeOutputFile("NGOAddGlobalIndexToDocument"));
				// The commit decision uses the parsed status, so an empty result keeps -1 and
				// rolls back.
				if(status>=0)
      					con.commit();    
					else
						con.rollback();          
                
      				}catch(SQLException e){
      					DatabaseTransactionServer.errorlog.debug("",e);
      					errCode = -1003;
      					errMsg = e.getMessage();
      				}
      				catch(NumberFormatException nfe){
      					DatabaseTransactionServer.errorlog.debug("",nfe);
      					errCode = -1012;
      				}
      				catch(NullPointerException nulle){
      					DatabaseTransactionServer.errorlog.debug("",nulle);
      					errCode = -1001;
      				}
      				catch(Exception e){
      					DatabaseTransactionServer.errorlog.debug("",e);
      					errCode = -1000;
      					errMsg = e.toString();
      				}
      				catch(Error e){
      					DatabaseTransactionServer.errorlog.debug("",e);
      					errCode = -1000;
      					errMsg = e.toString();
      				}
      				finally{
      					try{
      						// Rollback runs on every path, discarding uncommitted work after any
      						// failure before the statement is closed.
      						con.rollback();
      						if(stmt!=null)	stmt.close();
      						
      					}catch(Exception e){
      						DatabaseTransactionServer.errorlog.debug("",e);
      						errCode = -1000;
      						errMsg = e.toString();
      					}

      					// A non-zero code from any catch block, including the one just above,
      					// replaces the normal return with a JTSException.
      					if(errCode != 0)
      						throw new JTSException(errCode,errMsg);
				return xmlBuff.toString();
				}
			}
		}
