/*
 * Deletes address lists through the PRTDeleteAddressLists stored procedure. execute packs each
 * AddressList's ListIndex and ListName into a delimited string. It binds that string as a
 * character stream alongside the user id and host name, runs the call and reads the integer status
 * from parameter 4. The response built by gen carries that status and, when negative, a database
 * error text. Failures become a JTSException coded by exception type.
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

public class NGODeleteAddressLists extends NGOServerInterface
{
	public NGODeleteAddressLists()
	{
	}

	@Override
	public String execute(Connection con,XMLParser ip,XMLGenerator gen) throws JTSException
	{
		String methodName = "NGODeleteAddressLists";
		StringBuffer opbuf   = null;
        CallableStatement cs = null;
        int errcode = 0;
        String errmsg = null;

		try
		{

			int        userDBId       = Integer.parseInt(ip.getValueOf("UserDBId"));
			cs = con.prepareCall("{call PRTDeleteAddressLists(?,?,?,?)}");
			cs.setInt(1,userDBId);
			cs.setString(2,DatabaseTransactionServer.hostName);
			int numFlds = ip.getNoOfFields("AddressList");
			StringBuffer param = new StringBuffer();
			// Each record is ListIndex Char255 ListName Char252; the first comes from
			// getFirstValueOf and the loop adds numFlds-1 more, so two lists give two records.
			param.append(ip.getFirstValueOf("ListIndex"));
			param.append(JTSConstant.Char255);
			param.append(ip.getFirstValueOf("ListName"));
			param.append(JTSConstant.Char252);

			for(int i=0;i<numFlds-1;i++)
			{
				param.append(ip.getNextValueOf("ListIndex"));
				param.append(JTSConstant.Char255);
				param.append(ip.getNextValueOf("ListName"));
				param.append(JTSConstant.Char252);
			}
			// With no AddressList elements the procedure receives NULL, even though a first record
			// was already appended.
			if(numFlds == 0)
				cs.setNull(3,Types.LONGVARCHAR);
			else
            {            
				// A non-empty list is streamed with a declared length equal to the buffer's
				// character count.
				StringReader rd = new StringReader(new String(param));
				cs.setCharacterStream(3,rd,param.length());
            }
			cs.registerOutParameter(4,  Types.INTEGER);
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(ip.getValueOf("CabinetName")));

			cs.execute();
			int status = cs.getInt(4);
			opbuf		= new StringBuffer(500);
			opbuf.append(gen.createOutputFile(methodName));
			opbuf.append(gen.writeValueOf("Status",String.valueOf(status)));
			if(status < 0)
				opbuf.append(gen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
			opbuf.append(gen.closeOutputFile(methodName));

			// Closing and clearing cs on success leaves the finally block nothing to close.
			cs.close();cs = null;
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errcode = -1003;
			// For vendor code 0 the message is set only when SQLState is 08S01, built from
			// JTSSQLError with the state appended; a nonzero code keeps the driver's message.
			if(e.getErrorCode() == 0)
			{
			  String SQLState=e.getSQLState();
			  if (SQLState.equalsIgnoreCase("08S01"))
			  {
			    errmsg=(new com.garlevel.omni.jts.excp.JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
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
			DatabaseTransactionServer.errorlog.debug("",e);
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
			catch(Exception e){}
			// The finally block decides the result: a nonzero errcode is thrown as JTSException,
			// otherwise the response is returned.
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
