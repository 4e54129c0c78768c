/*
 * Passes a rights request for a user or group on an object to the PRTProcessRights database
 * function and returns its status as XML. Single-character inputs are cut down to their first
 * character, and the two optional flags become SQL NULL when absent. The first token of the
 * function's result is the status, and only a non-negative status commits. The finally block then
 * rolls back whatever is still pending and closes the statement. A caught exception becomes a
 * JTSException: -1003 for SQL errors, -1012 for bad numbers, -1001 for nulls and -1000 otherwise.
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

public class NGOSetRights extends NGOServerInterface 
{
	/**
	* Processes the rights of a user or group on an object through PRTProcessRights.
	*/
	public String execute(Connection Connec, XMLParser XMLParser, XMLGenerator XMLGenerator)
		throws  JTSException
	{
		PreparedStatement statement				= null;
		int	indexTermP2						    = 0;
		int sqlCode								= 0;
		String termP2							= null;
		StringBuffer InputBuffer				= null;
		try
		{  
			Connec.setAutoCommit(false);
			statement = Connec.prepareStatement("select PRTProcessRights(?,?,?,?,?,?,?,?,?,?)");
			///Input Value
			statement.setInt (1,Integer.parseInt(XMLParser.getValueOf("UserDBId")));
			statement.setString (2, DatabaseTransactionServer.hostName);
			// UserGroupType, ObjectType and TypeOfProcess send only their first character; an
			// empty value makes charAt throw, which ends as code -1000.
			statement.setString (3, String.valueOf(XMLParser.getValueOf("UserGroupType").charAt(0)));
			statement.setInt (4, Integer.parseInt(XMLParser.getValueOf("UserGroupIndex")));
			statement.setString (5, String.valueOf(XMLParser.getValueOf("ObjectType").charAt(0)));

			statement.setInt (6, Integer.parseInt(XMLParser.getValueOf("ObjectIndex")));
			statement.setString (7, String.valueOf(XMLParser.getValueOf("TypeOfProcess").charAt(0)));
			// Rights is passed through unchanged as text.
			statement.setString (8, XMLParser.getValueOf("Rights"));

			String tempstr=XMLParser.getValueOf("MakerCheckerFlag");
			char MCFlag='\0';
			if(!(tempstr.equals("")))
				MCFlag=tempstr.charAt(0);
			// A missing or empty MakerCheckerFlag is sent as SQL NULL, and LogGeneration below
			// follows the same rule.
			if(MCFlag == '\0')
			statement.setNull(9,java.sql.Types.CHAR);
			else
				statement.setString(9,String.valueOf(MCFlag));
            
			String tempstr1=XMLParser.getValueOf("LogGeneration");
			char LogGenFlag='\0';
			if(!(tempstr1.equals("")))
				LogGenFlag=tempstr1.charAt(0);

			if(LogGenFlag != '\0')
				statement.setString(10,String.valueOf(LogGenFlag));
			else
				statement.setNull(10,java.sql.Types.CHAR);

			statement.execute();

			termP2          = "";
			// Because the status starts at -1, an empty result or no row leaves it negative: no
			// Status is written and the call rolls back.
			indexTermP2     = -1; 

			String  ParentOutputFileName   = new String ("NGOSetRights");
			InputBuffer=new StringBuffer();
			InputBuffer.append(XMLGenerator.createOutputFile(ParentOutputFileName));
			
			ResultSet  rs = statement.getResultSet();

			if (rs!= null)
			{
				if (rs.next())
				{
					termP2 = rs.getString (1);
					if (!termP2.equals(""))
					{
						StringTokenizer termP2Tokens = new StringTokenizer (termP2, 
																			JTSConstant.Char255);
						 // Tokens are split on JTSConstant.Char255, and only the first is used.
						 // This status is echoed as Status, with Error text added when it is
						 // negative.
						 indexTermP2 = Integer.parseInt (termP2Tokens.nextToken().trim());
						InputBuffer.append(XMLGenerator.writeValueOf("Status", String.valueOf(indexTermP2)));
						if (indexTermP2<0)
						{
							InputBuffer.append(XMLGenerator.writeValueOf("Error", JTSDBError.getMessage(indexTermP2)));
						}						
					}
				}
			}
			InputBuffer.append(XMLGenerator.closeOutputFile("NGOSetRights"));
			
			if (indexTermP2<0)
			{
				Connec.rollback();
			}
			else
			{
				Connec.commit();
			}								
		}
		catch(SQLException sqlExcp)
        {
			DatabaseTransactionServer.errorlog.debug("",sqlExcp);
			
			sqlCode = -1003; 
			termP2 = sqlExcp.getMessage();            
        }
        catch(NumberFormatException nfe)
        {
			DatabaseTransactionServer.errorlog.debug("",nfe);
			
			sqlCode = -1012; 							
        }
        catch(NullPointerException npe)
		{ 
			DatabaseTransactionServer.errorlog.debug("",npe);
			
			sqlCode = -1001; 
		}
        catch(Exception e)
		{ 	
			DatabaseTransactionServer.errorlog.debug("",e);
			
			sqlCode		= -1000; 
            termP2		= e.toString();
		}
		catch(Error e)
		{ 
			DatabaseTransactionServer.errorlog.debug("",e);
			
			sqlCode		= -1000; 
            termP2		= e.toString();
		}
		finally
		{
			try
			{
				// This rollback runs on every exit. After a commit nothing is pending, and after
				// an early failure it undoes the function's work.
				Connec.rollback();
				if (statement != null)
				{
					statement.close();
					statement = null;
				}
			}
			catch(Exception e)
			{ 
				DatabaseTransactionServer.errorlog.debug("",e);
				
				sqlCode = -1000; 
				termP2	= e.toString();
			}
			if(sqlCode!=0)
			{
				
				throw new JTSException(sqlCode, termP2);
			}
		}
		return InputBuffer.toString();

	}
}
