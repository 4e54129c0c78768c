/*
 * Lists the distinct file definitions (folders) linked to activities the user reaches through
 * group roles, optionally narrowed to one activity name. It takes the connection out of
 * auto-commit and calls PRTCheckUser in the cabinet's dialect to get a status; a negative status
 * yields Status plus Error. Otherwise it joins SDBActivityTable, PDBGroupRoles and PDBFolder,
 * emits one File per row inside FileDefList, and appends Status. A failure to switch auto-commit
 * or to roll back is itself raised as JTSException with the driver's code rather than ignored.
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

public class NGSGetFileDefList extends NGOServerInterface {
	public String execute(Connection con,XMLParser parser,XMLGenerator generator)  throws JTSException {
		PreparedStatement pstmt = null;
		int rows=0;
		String userGroupXML="";
		String CabinetName="";
		StringBuffer inputXML = new StringBuffer();
		StringBuffer outputXML	= new StringBuffer();
		CallableStatement callableStatement	=	null;
		ResultSet resultSet	= null;
		boolean flgAutoCommit	=	false;
		int  Index=-1 ;
		String temp="";
		String tabName="";
		String key=null; 
		int status=-1;
		String tabstype="";
		String actNameWhere="";
		int userDBId;
		int userIndex;
		String actName;
		try {
			if(con.getAutoCommit()) {
				flgAutoCommit	=	true;
				try {
					con.setAutoCommit(false);
				} catch (SQLException se) {
					// A failure to turn off auto-commit is raised with the driver's error code and
					// message instead of being swallowed.
					throw new JTSException( se.getErrorCode() , se.getMessage() );
				}
			} else
				con.commit();
			
			CabinetName = parser.getValueOf( "CabinetName" ,"",false);
			userDBId = Integer.parseInt(parser.getValueOf( "UserDBId" ,"0",false));
			// UserIndex defaults to an empty string, so a missing value makes parseInt fail.
			userIndex = Integer.parseInt(parser.getValueOf( "UserIndex" ,"",false));
			// ActivityName is optional; an empty value means no activity filter is applied.
			actName = parser.getValueOf( "ActivityName" ,"",true);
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
				// On SQL Server and Oracle the status is the fifth output parameter; on Postgres
				// it is parsed from the returned row.
				status=callableStatement.getInt(5);
			}else{
				// on Postgres the status is the first token of the function's result
				ResultSet rs = callableStatement.getResultSet();
				String errorMessage=new String();
				if(rs!=null && rs.next()) {
					errorMessage = rs.getString(1);
					rs.close();
					if(!errorMessage.equals("")) {
						StringTokenizer stringTokenizer = new StringTokenizer(errorMessage,JTSConstant.Char255);
						// On Postgres, an empty value or a missing row leaves status at -1, which
						// is reported as an error.
						status = Integer.parseInt(stringTokenizer.nextToken().trim());
					}
				}
			}
			outputXML.append( "<NGOGetFileDefList_Output>" );
			outputXML.append( generator.writeValueOf( "Option" , "NGOGetFileDefList" ) );
			if(status<0){
				outputXML.append( generator.writeValueOf( "Status" , String.valueOf( status ) ) );
				outputXML.append(generator.writeValueOf( "Error" , JTSDBError.getMessage(status,con,userDBId)));
			} else{
				// Only a non-empty name adds the single ? placeholder, which is why parameter 1 is
				// bound under the same test below. The two tests must stay in step, or the
				// statement ends up with an unbound or an extra parameter.
				if(!actName.equals("")){
					actNameWhere=" and A.ActivityName= ? ";
				}else{
					actNameWhere="";
				}
				// DISTINCT on index and name means a folder reached through several activities or
				// roles is listed once. For example, folder 12 linked to two of the user's roles
				// appears a single time.
				String query = "select distinct(F.FolderIndex),F.Name from SDBActivityTable A, PDBGroupRoles G ,PDBFolder F where F.FolderIndex=A.FileDefId "+actNameWhere+"and A.RoleId=G.RoleIndex and G.UserIndex = "+userIndex;
				pstmt = con.prepareStatement(query);
				if(!actName.equals("")){
					pstmt.setString(1, actName);
				}
				pstmt.execute();
				resultSet = pstmt.getResultSet();
				outputXML.append( "<FileDefList>" );
				while ( resultSet.next()) {
					int folderIndex = resultSet.getInt("FolderIndex");
					String name = resultSet.getString("Name");
					outputXML.append( "<File>" );
					outputXML.append(generator.writeValueOf("FolderIndex", String.valueOf(folderIndex)));
					// String.valueOf writes a null folder name as the text "null".
					outputXML.append(generator.writeValueOf("FileName", String.valueOf(name)));
					outputXML.append( "</File>" );
				}
				outputXML.append( "</FileDefList>" );
			}
			// On success, Status follows FileDefList, whereas on failure it comes before Error.
			if(status>=0)
				outputXML.append(generator.writeValueOf( "Status" , String.valueOf( status ) ));
			outputXML.append( "</NGOGetFileDefList_Output>" );
			con.commit();
		} catch ( SQLException sqlExp ) {
			try {
				con.rollback();
			} catch (SQLException se) {
				// If the rollback fails, its own code and message replace the original error, and
				// the log call below is skipped.
				throw new JTSException( se.getErrorCode() , se.getMessage() );
			}
			DatabaseTransactionServer.errorlog.debug( "" , sqlExp );
			// SQL failures become -1003 with the driver's message, and other exceptions become
			// -1000 with their toString.
			int errcode=-1003;
			String errmsg=sqlExp.getMessage();
			throw new JTSException(errcode,errmsg);
		}  catch ( Exception exp ) {
			try {
				con.rollback();
			} catch (SQLException se) {
				throw new JTSException( se.getErrorCode() , se.getMessage() );
			}
			DatabaseTransactionServer.errorlog.debug( "" , exp );
			int errcode=-1000;
			String errmsg=exp.toString();
			throw new JTSException(errcode,errmsg);
		}
		finally {
			try {
				if(pstmt != null)
					pstmt.close();
				if( callableStatement != null )
					callableStatement.close();
				// Auto-commit is turned back on only when this method turned it off, and a close
				// failure here replaces any exception from the try.
				if(flgAutoCommit)
					con.setAutoCommit(true);
			} catch ( SQLException sex ) {
				throw new JTSException( sex.getErrorCode() , sex.getMessage() );
			}
		}
		
		return outputXML.toString();
	}
}
