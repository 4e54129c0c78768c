/*
 * Updates an annotation group through the database function PRTModifyAnnotation, whose thirteen
 * arguments are built from the request XML. After a successful update it reads the stored row back
 * from PDBAnnotation to describe the annotation in the NGOModifyAnnotation output. The function
 * returns a Char255-separated string whose first token is a status: a non-negative status commits
 * and a negative one rolls back. Four specific statuses are answered with LockByUser and
 * LockMessage elements instead of the plain error text. The finally block rolls back only when an
 * exception set a return code, closes resources, and rethrows any failure as a JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOModifyAnnotation extends NGOServerInterface
{
	public String execute(Connection con, XMLParser ip, XMLGenerator op) throws JTSException
	{
		PreparedStatement pstmt = null;
		int retCode = 0;
		String message = null;

		StringBuffer outputXml = null;	
		PreparedStatement sqlPstmt = null;
		int sqlCode = 0;
		ResultSet rs = null;
		try 
		{
			con.setAutoCommit(false);
			int userDBId = Integer.parseInt(ip.getValueOf("UserDBId"));//UserDBId
			int docIndex			=	Integer.parseInt(ip.getValueOf("DocumentIndex")); //DocumentIndex
			String versionNo		= ip.getValueOf("VersionNo");
			// An empty VersionNo becomes "0.0"; otherwise one with a dot is cut to one digit after
			// the first dot, so "1.25" becomes "1.2".
			if(versionNo.equals(""))
				versionNo = "0.0";
			else if(versionNo.indexOf('.') >= 0)
				versionNo = versionNo.substring(0,Math.min(versionNo.indexOf('.')+2, versionNo.length()));
			// A version that is not numeric makes BigDecimal throw NumberFormatException, which
			// ends in code -1012.
			BigDecimal docVer = new BigDecimal(versionNo);

			// An empty OwnerIndex or LimitCount defaults to 0, and a LimitCount of 0 or less is
			// later sent as SQL NULL.
			String ownerInxStr		=	ip.getValueOf("OwnerIndex");
			int ownerInx = 0;
			if(!ownerInxStr.equals(""))
				ownerInx = Integer.parseInt(ownerInxStr);
			String limitCountStr = ip.getValueOf("LimitCount");
			int limitCount = 0;
			if(!limitCountStr.equals(""))
				limitCount = Integer.parseInt(limitCountStr);
			
			String sql = "select PRTModifyAnnotation(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			pstmt = con.prepareStatement(sql);
			//Set input paramater
			pstmt.setInt(1, userDBId);
			pstmt.setString(2,DatabaseTransactionServer.hostName);
			pstmt.setInt(3, docIndex);
			// AnnotGroupIndex must be numeric; the same value is the key for the read-back query
			// after a successful update.
			int annotIndex		=	Integer.parseInt(ip.getValueOf("AnnotGroupIndex")); //AnnotGroupIndex
			pstmt.setInt(4, annotIndex);

			String annotName	=	ip.getValueOf("AnnotGroupName"); //AnnotGroupName
			// Optional text arguments 5, 6, 12 and 13 are sent as SQL NULL when the request leaves
			// them empty.
			if(annotName.equals(""))
				pstmt.setNull(5,Types.CHAR);
			else
				pstmt.setString(5,annotName);

			String accessType	=	ip.getValueOf("AccessType"); //AccessType
			if(accessType.equals(""))
				pstmt.setNull(6,Types.CHAR);
			else
				pstmt.setString(6, String.valueOf(accessType));
			//AnnotationBuffer
			String annotBuf = ip.getValueOf("AnnotationBuffer");
			if (!annotBuf.equals("")) 
			{
				pstmt.setString(7, String.valueOf(annotBuf));
			} 
			else
			{
				pstmt.setNull(7, Types.LONGVARCHAR);
			}
			
			String annotImage = ip.getValueOf("AnnotationData");
			
			if(annotImage.length() >0)
			{
				// The annotation data is sent as the string's bytes in the platform default
				// charset and streamed with its exact byte length; an empty value becomes a binary
				// NULL.
				byte temp1[] = annotImage.getBytes();
				ByteArrayInputStream bis = new ByteArrayInputStream(temp1);
				pstmt.setBinaryStream(8,bis,temp1.length);
			}
			else
			{
				pstmt.setNull(8,Types.LONGVARBINARY);
			}

			pstmt.setBigDecimal(9, docVer);
			
			pstmt.setInt(10, ownerInx);
			if(limitCount <= 0)
				pstmt.setNull(11, Types.INTEGER);
			else
				pstmt.setInt(11, limitCount);
			
			 String finalizedFlag = ip.getValueOf("FinalizedFlag");
            if(finalizedFlag.equals(""))
            	pstmt.setNull(12, Types.CHAR);
            else
                pstmt.setString(12,String.valueOf(finalizedFlag));
			
			String majorVersion = ip.getValueOf("MajorVersion");
            if(majorVersion.equals(""))
            	pstmt.setNull(13, Types.CHAR);
            else
                pstmt.setString(13,majorVersion);
			
			pstmt.execute();
			char[] chRead = new char[512];

			int result = -1;
			outputXml = new StringBuffer(500);
			outputXml.append(op.createOutputFile("NGOModifyAnnotation"));
			rs = pstmt.getResultSet();
			if (rs != null && rs.next())
			{
				String recStr = rs.getString(1);
				if(!recStr.equals(""))
				{
					StringTokenizer st = new StringTokenizer(recStr, JTSConstant.Char255);
					result = Integer.parseInt(st.nextToken().trim());//result
					outputXml.append(op.writeValueOf("Status", String.valueOf(result)));
					// Statuses -50021, -50026, -50147 and -50190 skip this branch and go to the
					// LockByUser branch below.
					if (result != -50021 && result != -50026 && result != -50147 && result != -50190)
					{
						if (result < 0)
						{
							String error = JTSDBError.getMessage(result);
							outputXml.append(op.writeValueOf("Error", error));
						}
						else if (st.hasMoreTokens())
						{
							outputXml.append(op.writeValueOf("Owner", st.nextToken().trim()));//owner
							outputXml.append(op.writeValueOf("NoOfObjects", String.valueOf(Integer.parseInt(st.nextToken().trim()))));//noofobjects
							outputXml.append(op.writeValueOf("LoginUserRights", st.nextToken().trim()));//loginuserrights
							// The function's result set is closed before rs is reused for the
							// read-back query.
							rs.close();
							
				        	
							// Read back the modified annotation details
							sqlPstmt = con.prepareStatement(" SELECT AnnotationBuffer, DocumentIndex, PageNumber, AnnotationIndex, AnnotationName, AnnotationAccessType, ACL, Owner, ACLMoreFlag, AnnotationType, CreationDateTime, RevisedDateTime, FinalizedFlag,FinalizedDateTime, FinalizedBy FROM PDBAnnotation WHERE AnnotationIndex = ?");
					
							sqlPstmt.setInt(1, annotIndex);
							
							rs = sqlPstmt.executeQuery();
							if (rs != null && rs.next())
							{
								//AnnotationBuffer
								String annotStrBuffer = rs.getString(1);
								// wasNull is checked straight after each getString, so a NULL
								// column is written as null instead of calling trim on null.
								outputXml.append(op.writeValueOf("AnnotationBuffer", rs.wasNull()?null:annotStrBuffer.trim()));//annotBuffer
								outputXml.append(op.writeValueOf("PageNo", String.valueOf(rs.getInt(3))));//DocPageNo
								outputXml.append(op.writeValueOf("AnnotGroupIndex", String.valueOf(rs.getInt(4))));//AnnotGroupIndex
								String annotGroupName = rs.getString(5);
								outputXml.append(op.writeValueOf("AnnotGroupName", rs.wasNull()?null:annotGroupName.trim()));//AnnotGroupName
								String accessType1 = rs.getString(6);
								outputXml.append(op.writeValueOf("AccessType", rs.wasNull()?null:accessType1.trim()));//AccessType

								String annotypeVar = rs.getString(10);
								outputXml.append(op.writeValueOf("AnnotationType", rs.wasNull()?null:annotypeVar.trim()));
								String creationDateVar = rs.getString(11);
								outputXml.append(op.writeValueOf("CreationDateTime", rs.wasNull()?null:creationDateVar.trim()));
								String revisedDateVar = rs.getString(12);
								outputXml.append(op.writeValueOf("RevisedDateTime", rs.wasNull()?null:revisedDateVar.trim()));
								String finalizedFlagVar = rs.getString(13);
								outputXml.append(op.writeValueOf("FinalizedFlag", rs.wasNull()?null:finalizedFlagVar.trim()));
								String finalizedDateTimeVar = rs.getString(14);
								outputXml.append(op.writeValueOf("FinalizedDateTime", rs.wasNull()?null:finalizedDateTimeVar.trim()));
								// getInt returns 0 for a NULL FinalizedBy, so this column needs no
								// wasNull check.
								outputXml.append(op.writeValueOf("FinalizedBy", String.valueOf(rs.getInt(15))));

							}				
						}
					}
					else
					{
						// Here the second token is the locking user and an optional third is a
						// message; without the message, the error text comes from JTSDBError using
						// the connection and user id.
						outputXml.append(op.writeValueOf("LockByUser", st.nextToken().trim()));//LockByUser
						String errMsg =  st.hasMoreTokens() ? st.nextToken().trim() : "";
						outputXml.append(op.writeValueOf("LockMessage", errMsg.equals("")?null:errMsg.trim()));//Lockmessage
						if(errMsg.equals(""))
							outputXml.append(op.writeValueOf("Error", JTSDBError.getMessage(result, con,userDBId)));
						else
							outputXml.append(op.writeValueOf("Error", errMsg.trim()));
					}
				}
				// Closes whichever result set is current, the function's or the read-back one, and
				// nulls it so finally does not close it again.
				rs.close();
				rs = null;				
			}		
			outputXml.append(op.closeOutputFile("NGOModifyAnnotation"));
			// A status left at -1 because no usable row came back also rolls back.
			if (result >= 0)
			{
				con.commit();
			}
			else
			{
				con.rollback();
			}
		} 
		catch (SQLException sqle) 
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);
			// Every catch logs the throwable and keeps its getMessage, which may be null; the
			// codes are -1003 for SQL, -1012 for number parsing, -1001 for null references and
			// -1000 otherwise.
			retCode = -1003;
			message = sqle.getMessage();
		} 
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			retCode = -1012;
			message = nfe.getMessage();
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			retCode = -1001;
			message = npe.getMessage();
		}
		catch (Exception e) 
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			retCode = -1000;
			message = e.getMessage();
		} 
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			retCode = -1000;
			message = er.getMessage();
		}
		 finally 
		 {
			try 
			{
				// The success path has already committed or rolled back, so a rollback here only
				// follows a failure; cleanup errors are ignored so the original code is the one
				// thrown.
				if(retCode != 0)
					con.rollback();
				
				if(rs != null)
					rs.close();
				
				if (pstmt != null) 
					pstmt.close();				
				
				if(sqlPstmt != null)
					sqlPstmt.close();					
			} 
			catch (Exception ignore) 
			{
			}
			if (retCode != 0)
				throw new JTSException(retCode, message);
		}
		return outputXml.toString();
	}
}
