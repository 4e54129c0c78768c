package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOSetPickList extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXML		= null;
		
		CallableStatement cstmt		= null; 
		int errCode					= 0;
		String errMsg				= null;
		Statement stmt				= null;
		int status					= 0;
		int i = 1;			
		ResultSet resultSet			= null;
		try
		{
			int userDBId		= Integer.parseInt(parser.getValueOf("UserDBId"));

			String dataDefIndexStr	= parser.getValueOf("DataDefIndex");
			int dataDefIndex		= dataDefIndexStr.equals("") ? 0 : Integer.parseInt(dataDefIndexStr);

			int fieldIndex		= Integer.parseInt(parser.getValueOf("FieldIndex"));

//	Formulate and execute query.
			cstmt	= con.prepareCall("exec PRTSetPickList  ?,?,?,?,?,?,?,?");
			cstmt.setInt(i++,userDBId);
			cstmt.setString(i++,DatabaseTransactionServer.hostName);
			cstmt.setInt(i++,dataDefIndex);
			cstmt.setInt(i++,fieldIndex);
			String tmpStrValue = parser.getValueOf("FieldValuesList");
			if(tmpStrValue.equals(""))
				cstmt.setNull(i++,Types.CHAR);
			else
				cstmt.setString(i++,tmpStrValue);
			tmpStrValue = parser.getValueOf("OperationType");
			if(tmpStrValue.equals(""))
				cstmt.setNull(i++,Types.CHAR);
			else
			cstmt.setString(i++,tmpStrValue);
			tmpStrValue = parser.getValueOf("ObjectType");
			if(tmpStrValue.equals(""))
				cstmt.setNull(i++,Types.CHAR);
			else
			cstmt.setString(i++,tmpStrValue);
			tmpStrValue = parser.getValueOf("TransactionRequired");
			char transactionRequired	= (tmpStrValue.equals("") ? '\u0000' : tmpStrValue.charAt(0));
			
			if(transactionRequired!='\u0000')
			cstmt.setString(i++,String.valueOf(transactionRequired));
			else 
				cstmt.setNull(i++,Types.CHAR);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));						

			cstmt.execute();
			outputXML = new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGOSetPickList"));
			resultSet = cstmt.getResultSet();
			resultSet.next();
			status = resultSet.getInt(1);
			if( status < 0)
			{
				outputXML.append(generator.writeValueOf("Status",String.valueOf(status)));				
				outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(status)));
			}
			else
			{
				outputXML.append(generator.writeValueOf("Status","0"));				
			}
//			Field
			if(cstmt.getMoreResults())
			{
				resultSet  = cstmt.getResultSet();
				if(resultSet  != null)
				{
					if (resultSet  != null && resultSet.next())
					{
						String fieldNameStr = resultSet.getString(1);
						outputXML.append(generator.writeValueOf("FieldName",resultSet.wasNull() ? "" : fieldNameStr.trim()));
						String fieldTypeStr = resultSet.getString(2);
						outputXML.append(generator.writeValueOf("FieldType",resultSet.wasNull() ? "" : fieldTypeStr.trim()));
						int fieldIndexTmp = resultSet.getInt(3);
						outputXML.append(generator.writeValueOf("FieldIndex",String.valueOf(fieldIndexTmp)));
					}
				}
			}
//			FieldValues
			if(cstmt.getMoreResults())
			{
				resultSet  = cstmt.getResultSet();
				if (resultSet  != null)
				{
					outputXML.append("\n<FieldValues>\n");
					while (resultSet.next())
					{
							String fieldValueStr = resultSet.getString(1);
							outputXML.append(generator.writeValueOf("FieldValue",resultSet.wasNull() ? "" : fieldValueStr.trim()));
					}
					outputXML.append("\n</FieldValues>\n");
				}
			}
			outputXML.append(generator.closeOutputFile("NGOSetPickList"));
			cstmt.close();
			cstmt	= null;
			resultSet.close();
			resultSet	= null;

		}
		catch(SQLException sqlExc)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlExc);
			errCode		= -1003;
			if(sqlExc.getErrorCode() == 0 )
			{
				
				if (sqlExc.getSQLState().equalsIgnoreCase("08S01") )
				{
				errMsg = new JTSSQLError(sqlExc.getSQLState()).getMessage()+"(SQL State : "+sqlExc.getSQLState()+")";
				}
			}
			else
			{
				errMsg		= sqlExc.getMessage();
			}
		}
		catch(NumberFormatException numExc)
		{
			DatabaseTransactionServer.errorlog.debug("",numExc);
			errCode		= -1012;
		}
		catch(NullPointerException nullExc)
		{
			DatabaseTransactionServer.errorlog.debug("",nullExc);
			errCode		= -1001;
		}		
		catch(Exception allExc)
		{
			DatabaseTransactionServer.errorlog.debug("",allExc);
			errCode		= -1000;
			errMsg = allExc.toString();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			errCode		= -1000;
			errMsg		= err.toString();
		}
		finally//Finally should not return anything.
		{
			try
			{
				//Close Resultset and Statement.
				if(cstmt != null)
				{
					cstmt.close();
					cstmt	= null;
				}
				if(stmt != null)
				{
					stmt.close();
					stmt	= null;
				}
				if(resultSet != null)
				{
					resultSet.close();
					resultSet = null;
				}
			}
			catch(Exception exp)
			{}
			
			if (errCode != 0)
			{
				throw new JTSException(errCode,errMsg);
			}
		}
		return outputXML.toString();
	}
}
