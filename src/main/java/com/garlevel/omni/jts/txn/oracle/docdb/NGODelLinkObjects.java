/*
 * Deletes link objects through the PRTDelLinkObjects stored procedure. execute packs the
 * NoteIndex, ObjectIndex, ObjectType and NoteNumber of each LinkObject into one delimited string.
 * It binds that string with the user id and host name, runs the call and reads the integer status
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGODelLinkObjects extends NGOServerInterface
{
	public NGODelLinkObjects()
	{

	}

	@Override
	public String execute(Connection con,XMLParser ip,XMLGenerator gen) throws JTSException
	{


		String methodName = "NGODelLinkObjects";
		StringBuffer opbuf   = null;
        CallableStatement cs = null;
        int errcode = 0;
        String errmsg = null;

		try
		{
			String cabinetName=ip.getValueOf("CabinetName");
			int        userDBId = Integer.parseInt(ip.getValueOf("UserDBId"));
			// The LinkObject count only bounds the loop; it is not passed to the procedure.
			int    fieldCount = ip.getNoOfFields("LinkObject");
			String parm		     = null;

			cs        =   con.prepareCall("{call PRTDelLinkObjects(?,?,?,?)}");
			cs.setInt(1,userDBId);
			cs.setString(2,DatabaseTransactionServer.hostName);
			// The first record is built from getFirstValueOf before the loop, whatever fieldCount
			// is; each record is four Char255-separated values ended by Char252.
			parm=ip.getFirstValueOf("NoteIndex");
			parm = parm + JTSConstant.Char255;
			parm = parm + ip.getFirstValueOf("ObjectIndex");
			parm = parm + JTSConstant.Char255;
			parm = parm + ip.getFirstValueOf("ObjectType");
			parm = parm + JTSConstant.Char255;
			parm = parm + ip.getFirstValueOf("NoteNumber");
			parm = parm + JTSConstant.Char252;
			// The loop runs fieldCount-1 times because the first record is already built; with
			// fieldCount 3 it reads two more records via getNextValueOf, giving three in all.
			for(int iLoop=0;iLoop<fieldCount-1;iLoop++)
			{
				parm = parm + ip.getNextValueOf("NoteIndex");
				parm = parm + JTSConstant.Char255;
				parm = parm + ip.getNextValueOf("ObjectIndex");
				parm = parm + JTSConstant.Char255;
				parm = parm + ip.getNextValueOf("ObjectType");
				parm = parm + JTSConstant.Char255;
				parm = parm + ip.getNextValueOf("NoteNumber");
				parm = parm + JTSConstant.Char252;
			}



			// All packed records travel in this single string parameter.
			cs.setString(3,parm);
			cs.registerOutParameter(4,  Types.INTEGER);
			// The query timeout is taken per cabinet from the server properties.
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(ip.getValueOf("CabinetName")));

			cs.execute();
			int status = cs.getInt(4);
			opbuf   = new StringBuffer(500);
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
			// Error code 0 means no vendor code, so the message comes from JTSSQLError for the
			// SQLState with the state appended; otherwise the driver's message is used.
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
				// Close failures are swallowed so they cannot replace the outcome decided just
				// below.
				if(cs != null){cs.close();}
			}
			catch(Exception e){}
			// A nonzero errcode from any catch is thrown as JTSException; otherwise the response
			// built in the try block is returned.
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
