/*
 * Deletes divert entries for a batch of user and data definition pairs through the PRTDeleteDivert
 * database function in one transaction, and returns the resulting status as XML. The execute
 * method reads UserDBId and the repeated UserIndex/DataDefIndex values from the parser and packs
 * them into one delimited string. It then runs the function and takes the first token of its
 * single text result as the status. A non-negative status commits and anything else rolls back,
 * while parsing, SQL and other failures are mapped to JTS error codes and rethrown as JTSException
 * from the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODeleteDivert extends NGOServerInterface
{
	public String  execute (	Connection 			con,
								XMLParser 	 		parser,
								XMLGenerator 		generator	) throws JTSException
		{
			int 				errCode	= 0;
			String 				errDesc	= null;
			String 				XmlInStr = null;
			StringBuffer		OutputXML	= null;
			PreparedStatement 	cstmt		= null;
			ResultSet			rs		=null;
			try {
					// Auto-commit is turned off so that the commit or rollback chosen from the
					// returned status decides whether the deletion is kept.
					con.setAutoCommit(false);
					cstmt = con.prepareStatement("select PRTDeleteDivert(?,?,?)");
					cstmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
					cstmt.setString(2,DatabaseTransactionServer.hostName);
					
					// Input is a comma separated list of UserIndex#DataDefIndex pairs
					int noOfFeds = parser.getNoOfFields("UserIndex");
					// The first pair is read with getFirstValueOf and the loop starts at 1 with
					// getNextValueOf, so both repeated fields advance together; two users give
					// e.g. "3#10,4#11," followed by the JTSConstant.Char255 terminator.
					XmlInStr = new String(parser.getFirstValueOf("UserIndex"));
					XmlInStr+="#"+parser.getFirstValueOf("DataDefIndex");
					XmlInStr+=",";
					for (int i = 1; i <noOfFeds ; i++)
					{
						XmlInStr +=parser.getNextValueOf("UserIndex");
						XmlInStr +="#"+parser.getNextValueOf("DataDefIndex");
						XmlInStr +=",";
					}
					XmlInStr +=JTSConstant.Char255;
					if (XmlInStr.equals(""))
						cstmt.setNull(3,Types.CHAR);
					else
						cstmt.setString(3,XmlInStr);
					
					cstmt.execute();
					
					OutputXML = new StringBuffer(100);
					OutputXML.append(generator.createOutputFile("NGODeleteDivert"));
					// Stays -1 when no row or an empty string comes back, which leads to a
					// rollback.
					int retCode = -1;
					rs = cstmt.getResultSet();
					if (rs!=null)
					{
						if(rs.next())
						{
							String str = rs.getString(1);
							if(!str.equals(""))
							{
								// The function result is a Char255-delimited string whose first
								// token is the status code.
								StringTokenizer sTokenizer = new StringTokenizer(str,JTSConstant.Char255);
								retCode = Integer.parseInt(sTokenizer.nextToken().trim());

								OutputXML.append(generator.writeValueOf("Status",String.valueOf(retCode)));
								OutputXML.append(generator.closeOutputFile("NGODeleteDivert"));
							}
						}
					}
					if (retCode >= 0)
						con.commit();
					else
						con.rollback();
					return OutputXML.toString();

				}
				catch(SQLException e)
				{
					DatabaseTransactionServer.errorlog.debug("",e);
					errCode = -1003;					// Call not performed
					errDesc = e.getMessage();
				}
				catch(NumberFormatException nfEx)
				{
					errCode =  -1012;					// Number Format Exception
				}
				catch(NullPointerException npEx)
				{
					errCode = -1001;					// Input Parameter Missing
				}
				catch(Exception e)
				{
					errCode = -1000;					// Exception Occured
					errDesc = e.toString();
				}
				catch(Error err)
				{
					errCode = -1000;					// Exception Occured
					errDesc = err.toString();
				}
				finally
				{
					try
					{
						// Rollback runs on every path, including after a commit, and failures
						// while rolling back or closing are swallowed so they cannot replace the
						// error code set above.
						con.rollback();
						if (cstmt != null)
							cstmt.close();
					}// try
					catch(Exception e)
					{
					}//catch

					// The JTSException thrown here replaces any return, so a caught failure never
					// yields XML output.
					if (errCode != 0)
					{
						throw(new JTSException(errCode,errDesc));
					}

				}//finally

				return OutputXML.toString();
		}//execute
}//NGODeleteDivert
