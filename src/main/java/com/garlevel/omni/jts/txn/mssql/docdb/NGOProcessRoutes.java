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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

//mssql
/**<p> The class <code> NGOProcessRoutes </code> processes routes in the
 * database through the PRTProcessRoutes procedure.</p>
 *
 * @see NGOServerInterface
 */
public class NGOProcessRoutes extends NGOServerInterface
{
    /**<p> The method <code> execute() </code> executes the input request. It
     * processes the routes of the input in the database.</p>
     *
     * @param connectionObj <code> Connection </code>
     * @param inputParser <code> XMLParser </code>
     * @param outGenerator <code> XMLGenerator </code>
     * @return String stores the generated XML.
     * @throws JTSException
     */
	public String execute(Connection connectionObj,XMLParser inputParser,XMLGenerator outGenerator) throws JTSException
	{
        int userDBId;
        StringBuffer outputXMLBuffer=null;
        CallableStatement callableStmt = null;
        int errorCode=0;
        String errorString=null;

        try
        {
            userDBId=Integer.parseInt(inputParser.getValueOf("UserDBId"));

//	       Route Name(s)
			String processType=inputParser.getValueOf("ProcessType");
			char processTypeChar=(processType.equals("")?'\u0000':processType.charAt(0));

			String routeNames=inputParser.getFirstValueOf("RouteName");
			if(processTypeChar=='D' && !routeNames.equals(""))
			{
				String tRouteNames = "( N"+JTSConstant.Char255+routeNames ;
				int routeCount = 1 ;
				while(routeCount<inputParser.getNoOfFields("RouteName"))
				{
					routeCount++ ;
					tRouteNames += (JTSConstant.Char255+" , N"+JTSConstant.Char255+inputParser.getNextValueOf("RouteName")) ;
				}
				tRouteNames += (JTSConstant.Char255+" )");
				routeNames = tRouteNames ;
			}

//	       RouteInfo .
			String routeInfoFinalStr = inputParser.getValueOf("RouteInfo") ;

            callableStmt = connectionObj.prepareCall("exec PRTProcessRoutes ?,?,?,?,?");

            callableStmt.setInt(1,userDBId);
            callableStmt.setString(2,DatabaseTransactionServer.hostName);

            if (!routeNames.equals(""))
                callableStmt.setString(3,routeNames);
            else
                callableStmt.setNull(3, Types.CHAR);
            if (!routeInfoFinalStr.equals(""))
                callableStmt.setString(4,routeInfoFinalStr);
            else
                callableStmt.setNull(4, Types.VARCHAR);

            if (processTypeChar!=(char)0)
                callableStmt.setString(5,String.valueOf(processTypeChar));
            else
                callableStmt.setNull(5, Types.CHAR);

			String cabinetName = inputParser.getValueOf("CabinetName");
			int queryTimeOut = ServerProperty.getReference().getQueryTimeout(cabinetName);
			callableStmt.setQueryTimeout(queryTimeOut);

            callableStmt.execute();

            outputXMLBuffer = new StringBuffer(500);
            outputXMLBuffer.append(outGenerator.createOutputFile("NGOProcessRoutes"));

			ResultSet result=callableStmt.getResultSet();

			int status=0;
			if(result!=null)
			{
				while(result.next())
				{
					status=result.getInt(1);
					outputXMLBuffer.append(outGenerator.writeValueOf("Status",String.valueOf(status)));
				}
			}

			if ( status < 0 )
				outputXMLBuffer.append(outGenerator.writeValueOf("Error", JTSDBError.getMessage(status,connectionObj,userDBId)));

			outputXMLBuffer.append(outGenerator.closeOutputFile("NGOProcessRoutes"));
			errorString=null;
		
			callableStmt.close();// closing Callable Statement
			callableStmt = null;
			
		} // end of try block.
        
		catch (SQLException sqlexception)
        {
            DatabaseTransactionServer.errorlog.debug("",sqlexception);
            errorCode=-1003;
			if(sqlexception.getErrorCode()==0)
			{
				if(sqlexception.getSQLState().equalsIgnoreCase("08S01"))
					errorString=new JTSSQLError(sqlexception.getSQLState()).getMessage()+"(SQL State : "+sqlexception.getSQLState()+")";
			}
			else
				errorString=sqlexception.getMessage();
        }
		catch(NumberFormatException conversionExcep)
        {
			DatabaseTransactionServer.errorlog.debug("",conversionExcep);
            errorCode=-1012;
        }
        catch(NullPointerException exception)
        {
            DatabaseTransactionServer.errorlog.debug("",exception);
            errorCode=-1001;
        }

        catch(Exception exception)
        {
            DatabaseTransactionServer.errorlog.debug("",exception);
            errorCode=-1000;
            errorString=exception.toString();
        }
        catch(Error error)
        {
            errorCode=-1000;
            errorString=error.toString();
        }
        finally
        {
			try
			{
				if(callableStmt != null)
					callableStmt.close();

			}
            catch(Exception exp)
            {
            }
            if(errorCode!=0)
                throw new JTSException(errorCode,errorString);
        }

        return outputXMLBuffer.toString();
    }
}
