/*
 * Defines aliases for a keyword by calling the PRTCreateAlias stored procedure. execute reads the
 * user id, keyword, group index and Alias values from the request and binds them with the host
 * name. It then runs the call and reads an integer status from the seventh parameter. The status,
 * with a database error text when negative, is returned in a response built by gen. Failures
 * become a JTSException coded by exception type.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGODefineAliasForKeywords extends NGOServerInterface
{
	public NGODefineAliasForKeywords()
	{

	}

	@Override
	public String execute(Connection con,XMLParser ip,XMLGenerator gen) throws JTSException
	{
		String methodName = "NGODefineAliasForKeywords";
		StringBuffer opbuf   = null;
        CallableStatement cs = null;
        int errcode = 0;
        String errmsg = null;
		int noOfFields =0;
		try
		{
			String cabinetName = ip.getValueOf("CabinetName");
			int        userDBId       = Integer.parseInt(ip.getValueOf("UserDBId"));
			String     keyword        = ip.getValueOf("Keyword");
			String     groupIndex     = ip.getValueOf("GroupIndex");
			// An empty GroupIndex becomes 0; any other non-numeric value throws
			// NumberFormatException and ends as -1012.
			int        grpIndex       = groupIndex.equals("") ? 0 : Integer.parseInt(groupIndex);
			String     alias          = "";
			noOfFields = ip.getNoOfFields("Alias");
			cs = con.prepareCall("{call PRTCreateAlias(?,?,?,?,?,?,?)}");
            cs.setInt(1,userDBId);
			cs.setString(2,DatabaseTransactionServer.hostName);
			// A one-character keyword is padded with a trailing space before binding, e.g. "A" is
			// sent as "A "; longer keywords pass unchanged.
			if (keyword.length()!=1)
			{
				 cs.setString(3,keyword);
			}
            else
			{
				cs.setString(3,keyword + " ");
			}
			int numFlds = ip.getNoOfFields("Alias");
			cs.setInt(4,noOfFields);
			cs.setInt(5,grpIndex);

			// Every alias, the last one included, is followed by Char255, so aliases x, y, z give
			// x Char255 y Char255 z Char255; with no aliases the raw GroupIndex string is sent
			// instead.
			if(numFlds>0)
			{
				alias = ip.getFirstValueOf("Alias");
				alias = alias + JTSConstant.Char255;
				// The first value comes from getFirstValueOf and the rest from getNextValueOf, so
				// the loop starts at 1 to read numFlds values in total.
				for(int i = 1;i<numFlds;i++)
				{
					alias = alias +  ip.getNextValueOf("Alias") + JTSConstant.Char255;
				}
			}
			else
				alias = groupIndex;

			cs.setString(6,alias);

			cs.registerOutParameter(7,	Types.INTEGER);
			// The query timeout is taken per cabinet from the server properties.
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(ip.getValueOf("CabinetName")));

			cs.execute();
			int status = cs.getInt(7);

		 	opbuf		= new StringBuffer(500);
		   	opbuf.append(gen.createOutputFile(methodName));
			opbuf.append(gen.writeValueOf("Status",String.valueOf(status)));
			if(status < 0)
				opbuf.append(gen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
		   	opbuf.append(gen.closeOutputFile(methodName));
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errcode = -1003;

			// With no vendor error code the message is built from JTSSQLError for the SQLState
			// with the state appended; otherwise the driver's message is kept.
			if(e.getErrorCode() == 0)
			{
				errmsg=(new com.garlevel.omni.jts.excp.JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			}
			else
			{
				errmsg = e.getMessage();
			}
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errcode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errcode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errcode = -1000;
			errmsg = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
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
			// The finally block settles the outcome: a nonzero errcode is thrown as JTSException
			// with its message, else the built response is returned.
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
