/*
 * Builds an XML list of desktop tabs, each holding the activities the given user reaches through
 * group roles. It takes the connection out of auto-commit and calls PRTCheckUser in the cabinet's
 * dialect to get a status; a negative status yields Status plus Error. Otherwise one joined query
 * returns rows ordered by tab name. A single pass then groups consecutive rows with the same name
 * into one Tab element with one Activity per row. Success commits, failure rolls back and throws
 * JTSException, and the finally block closes statements and restores auto-commit.
 */
package com.garlevel.omni.jts.txn.docdb.saas;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGSGetDesktopTabList extends NGOServerInterface {
	public String execute(Connection con,XMLParser parser,XMLGenerator generator)  throws JTSException {
		PreparedStatement pstmt = null;
		int rows=0;
		String cursorStmt="";
		String RaiseErrorStmt="";
		String userGroupXML="";
		String CabinetName="";
		StringBuffer inputXML = new StringBuffer();
		StringBuffer outputXML	= new StringBuffer();
		CallableStatement callableStatement	=	null;
		ResultSet resultSet	= null;
		boolean flgAutoCommit	=	false;
		int  Index=-1 ;
		String key=null; 
		int status=-1;
		String tabstype="";
		int userDBId;
		int userId;
		try {
			// Remembering whether auto-commit was on lets the finally block restore it. If it was
			// already off, earlier pending work is committed before this request starts.
			if(con.getAutoCommit()) {
				flgAutoCommit	=	true;
				try {
					con.setAutoCommit(false);
				} catch (SQLException se) {
				}
			} else
				con.commit();
			
			CabinetName = parser.getValueOf( "CabinetName" ,"",false);
			userDBId = Integer.parseInt(parser.getValueOf( "UserDBId" ,"0",false));
			// UserId defaults to an empty string, so a missing value makes parseInt fail and the
			// request ends as JTSException -1000.
			userId = Integer.parseInt(parser.getValueOf( "UserId" ,"",false));
			String dbType = ServerProperty.getReference().getDatabaseType(CabinetName).toString();
			if (dbType.equalsIgnoreCase("mssql") || dbType.equalsIgnoreCase("1")) {
				callableStatement = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			}else if (dbType.equalsIgnoreCase("Oracle") || dbType.equalsIgnoreCase("2")) {
				callableStatement = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			}else if (dbType.equalsIgnoreCase("Postgres") || dbType.equalsIgnoreCase("3")) {
				callableStatement = con.prepareCall("SELECT PRTCheckUser(?,?)");
			}
			callableStatement.setInt(1, userDBId);
			callableStatement.setString(2, DatabaseTransactionServer.hostName);
			if (!(dbType.equalsIgnoreCase("Postgres")) && !(dbType.equalsIgnoreCase("3"))) {
				callableStatement.registerOutParameter(3, Types.INTEGER);
				callableStatement.registerOutParameter(4, Types.INTEGER);
				callableStatement.registerOutParameter(5, Types.INTEGER);
			}
			callableStatement.execute();
			if (!(dbType.equalsIgnoreCase("Postgres")) && !(dbType.equalsIgnoreCase("3"))) {
				// On SQL Server and Oracle the status comes from the fifth output parameter.
				status=callableStatement.getInt(5);
			}else{
				// on Postgres the status is the first token of the function's result
				ResultSet rs = callableStatement.getResultSet();
				String errorMessage=new String();
				if(rs!=null && rs.next()) {
					errorMessage = rs.getString(1);
					rs.close();
					// On Postgres, a missing row or an empty value leaves status at -1, which is
					// reported as an error.
					if(!errorMessage.equals("")) {
						StringTokenizer stringTokenizer = new StringTokenizer(errorMessage,JTSConstant.Char255);
						status = Integer.parseInt(stringTokenizer.nextToken().trim());
					}
				}
			}
			outputXML.append( "<NGOGetDesktopTabList_Output>" );
			outputXML.append( generator.writeValueOf( "Option" , "NGOGetDesktopTabList" ) );
			if(status<0){
				outputXML.append( generator.writeValueOf( "Status" , String.valueOf( status ) ) );
				outputXML.append(generator.writeValueOf( "Error" , JTSDBError.getMessage(status,con,userDBId)));
			} else{
				// On success, Status is written before DesktopTabs.
				outputXML.append( generator.writeValueOf( "Status" , String.valueOf( status ) ) );
				// Activities are matched to tabs through DesktopType = TabType and kept only when
				// their role belongs to the user in PDBGroupRoles. The ORDER BY on TabName is what
				// the grouping loop below depends on.
				String query = "select distinct(D.TabName) ,T.ActivityFolderId,T.ActivityName,T.ActivityType,T.FileDefId from SDBActivityTable T,SDBDesktopTable D where T.DesktopType=D.TabType and T.ActivityId in( select A.ActivityId from SDBActivityTable A ,PDBGroupRoles G where  A.RoleId=G.RoleIndex and G.UserIndex = "+userId+" ) order by D.TabName asc";
				pstmt = con.prepareStatement(query);
				int totalcount=0;
				pstmt.execute();
				resultSet = pstmt.getResultSet();
				outputXML.append( "<DesktopTabs>" );
				// i counts the rows read so far, and temp holds the name of the Tab that is
				// currently open.
				int i=0;
				String temp="";
				String tabName="";
				// rows are ordered by tab name, so a new tab starts whenever the name changes
				while ( resultSet.next()) {
				tabName = resultSet.getString("TabName");
				// The first row opens the first Tab, its Activities list and an Activity.
				if(i==0){
				   temp=tabName;
				   outputXML.append( "<Tab>" );
				   // The tab name is written between literal tags rather than through
				   // generator.writeValueOf, which the activity fields use.
				   outputXML.append( "<TabName>" );
				   outputXML.append(tabName);
				   outputXML.append( "</TabName>" );
				   outputXML.append( "<Activities>" );
				   outputXML.append( "<Activity>" );
				  
				}else if(temp.equalsIgnoreCase(tabName)){
					outputXML.append( "</Activity>" );
				    outputXML.append( "<Activity>" );
				}else{
				   // A new name closes the open Activity, Activities and Tab, then opens fresh
				   // ones and records the new name.
				   outputXML.append( "</Activity>" );
				   outputXML.append( "</Activities>" );
				   outputXML.append( "</Tab>" );
				   outputXML.append( "<Tab>" );
				   outputXML.append( "<TabName>" );
				   outputXML.append(tabName);
				   outputXML.append( "</TabName>" );
				   outputXML.append( "<Activities>" );
				   outputXML.append( "<Activity>" );
				   temp=tabName;
				}
				String actName = resultSet.getString("ActivityName");
		        int actFlderId = resultSet.getInt("ActivityFolderId");
				String actType = resultSet.getString("ActivityType");
				int fileDefId = resultSet.getInt("FileDefId");
				// String.valueOf writes a null column value as the text "null".
				outputXML.append(generator.writeValueOf("ActivityName", String.valueOf(actName)));
				outputXML.append(generator.writeValueOf("ActivityType", String.valueOf(actType)));
		        outputXML.append(generator.writeValueOf("ActivityFolderId", String.valueOf(actFlderId)));
			    outputXML.append(generator.writeValueOf("FileDefId", String.valueOf(fileDefId)));
				i++; 
				}
				// The last open group is closed only if at least one row was read; with no rows,
				// DesktopTabs stays empty.
				if(i>0){
					outputXML.append( "</Activity>" );
					outputXML.append( "</Activities>" );
					outputXML.append( "</Tab>" );  
				}
			outputXML.append( "</DesktopTabs>" );
			
			}
			outputXML.append( "</NGOGetDesktopTabList_Output>" );
			// This commit ends the transaction begun when auto-commit was turned off.
			con.commit();
		}catch ( SQLException sqlExp ) {
			// A failing rollback is ignored so the original error is the one logged and rethrown.
			try {
				con.rollback();
			} catch (SQLException se) {
			}
			DatabaseTransactionServer.errorlog.debug( "" , sqlExp );
			int errcode=-1003;
			String errmsg=sqlExp.getMessage();
			throw new JTSException(errcode,errmsg);
		}  catch ( Exception exp ) {
			try {
				con.rollback();
			} catch (SQLException se) {
			}
			DatabaseTransactionServer.errorlog.debug( "" , exp );
			int errcode=-1000;
			String errmsg=exp.toString();
			throw new JTSException(errcode,errmsg);
		}
		finally {
			try {
				// Auto-commit is turned back on only if this method turned it off, and a close
				// failure surfaces with the driver's error code.
				if(pstmt != null)
					pstmt.close();
				if( callableStatement != null )
					callableStatement.close();
				if(flgAutoCommit)
					con.setAutoCommit(true);
			} catch ( SQLException sex ) {
				throw new JTSException( sex.getErrorCode() , sex.getMessage() );
			}
		}
		
		return outputXML.toString();
	}
	
}
