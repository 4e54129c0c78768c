/*
 * Creates a user table through the PRTCreateUserTable stored procedure, taking the database user
 * id, table name and column definitions from the parsed request. execute flattens the FIELD
 * elements into one delimited string and binds it with the host name and field count. It then runs
 * the call and reads back an integer status. That status, plus a database error text when it is
 * negative, goes into a response that gen wraps under the method name. Any failure becomes a
 * JTSException whose code depends on the exception type.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOCreateUserTable extends NGOServerInterface
{
	public NGOCreateUserTable()
	{
	}

	@Override
	public String execute (Connection con,XMLParser ip,XMLGenerator gen) throws JTSException
	{
		String methodName	=	"NGOCreateUserTable";
		StringBuffer opbuf  =   null;
		CallableStatement cs = null;
		int errcode = 0;
		String errmsg = null;

		try
		{


			// A missing or non-numeric UserDBId fails here and ends as error code -1012.
			int        userDBId       = Integer.parseInt(ip.getValueOf("UserDBId"));
			String     tableName  = ip.getValueOf("TableName");
			String     param=null;
			int        numFlds  = 0;
			StringBuffer temp         = new StringBuffer();
			// This count drives the loop and is also sent as parameter 4; with zero fields the
			// procedure gets NULL column definitions.
			numFlds   = ip.getNoOfFields("Field");
			if(numFlds > 0)
			{
				int startIndex=0;
				int endIndex=0;
				for(int i=0; i<numFlds; i++)
				{
					// Each search starts at the previous element's end index, so each iteration
					// walks forward to the next FIELD element.
					startIndex=ip.getStartIndex("FIELD",endIndex,0);
					endIndex=ip.getEndIndex("FIELD",startIndex,0);
					temp.append(ip.getValueOf("Name",startIndex,endIndex));
					temp.append(JTSConstant.Char255);
					String Type=ip.getValueOf("Type",startIndex,endIndex);
					temp.append(Type);
					temp.append(JTSConstant.Char255);
					// Integer types get an empty length slot so every record keeps five slots;
					// e.g. Name=Age, Type=int, Attribute=A, Default=0 becomes Age Char255 int
					// Char255 (empty) Char255 A Char255 0 Char252.
					if(Type.equalsIgnoreCase("smallint") || Type.equalsIgnoreCase("int"))
						temp.append("");
					else
						temp.append(ip.getValueOf("FieldLength",startIndex,endIndex));
					temp.append(JTSConstant.Char255);
					temp.append(ip.getValueOf("Attribute",startIndex,endIndex));
					temp.append(JTSConstant.Char255);
					temp.append(ip.getValueOf("Default",startIndex,endIndex));
					temp.append(JTSConstant.Char252);
				}
				param = temp.toString();
			}
			else
			{
				param = "";
			}

			cs         = con.prepareCall("{call PRTCreateUserTable(?,?,?,?,?,?)}");
			cs.setInt(1,userDBId);
			cs.setString(2,DatabaseTransactionServer.hostName);
			// An empty table name is sent as SQL NULL rather than as an empty string.
			if(tableName.equals(""))
		{
		cs.setNull(3, Types.CHAR);
		}
		else
			 cs.setString(3,tableName);
		 cs.setInt(4,numFlds);
		if("".equals(param))
			cs.setNull(5, java.sql.Types.VARCHAR);
		else
			{
		// The definitions are passed as a character stream whose declared length is the string's
		// length.
		StringReader rd=new StringReader(param);
		cs.setCharacterStream(5,rd,param.length());
			}
			// Parameter 6 carries the procedure's status back and must be registered before
			// execute.
			cs.registerOutParameter(6,  Types.INTEGER);
			// The query timeout is looked up per cabinet from the server properties.
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(ip.getValueOf("CabinetName")));
			cs.execute();
			int status = cs.getInt(6);
			opbuf      = new StringBuffer(500);
			opbuf.append(gen.createOutputFile(methodName));
			opbuf.append(gen.writeValueOf("Status",String.valueOf(status)));
			// Only a negative status adds an Error element, its text resolved by JTSDBError for
			// this user's database.
			if(status < 0)
			opbuf.append(gen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
			opbuf.append(gen.closeOutputFile(methodName));
			// Closing and clearing cs here leaves the finally block nothing to close after a
			// successful run.
			cs.close();
			cs = null;

		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errcode = -1003;
			// Error code 0 means the driver gave no vendor code; for SQLState 08S01 the message
			// comes from JTSSQLError with the state appended, otherwise the driver's message is
			// used.
			if(e.getErrorCode() == 0)
			{
			  String SQLState=e.getSQLState();
			  if (SQLState.equalsIgnoreCase("08S01"))
			  {
			    errmsg=(new com.garlevel.omni.jts.excp.JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			  }
			  else
			  {
			    errmsg = e.getMessage();
			  }
			}
			else
			{
				errmsg = e.getMessage();
			}
		}
		catch(NumberFormatException e)
		{
			errcode = -1012;
		}
		catch(NullPointerException e)
		{
			errcode = -1001;
		}
		catch(Exception e)
		{
			errcode = -1000;
			errmsg = e.toString();
		}
		catch(Error e)
		{
			errcode = -1000;
			errmsg = e.toString();
		}
		finally
		{
			try
			{
				if(cs != null){cs.close();cs = null;}
			}
			catch(Exception e)
			{
			}
			// Because the finally block either throws or returns, it settles the outcome: any
			// caught failure becomes a JTSException with its code and message, and only a clean
			// run returns the response.
			if(errcode != 0)
			{
				throw new JTSException(errcode,errmsg);
			}
			else
			{
				return opbuf.toString();
			}
		}

	}

}
