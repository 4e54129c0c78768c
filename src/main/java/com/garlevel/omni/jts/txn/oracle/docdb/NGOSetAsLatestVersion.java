package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOSetAsLatestVersion extends NGOServerInterface
{
	public String execute(Connection p_objCon, XMLParser p_objXMLParser, XMLGenerator p_objXMLGenerator) throws JTSException 
	{
		StringBuffer objInputXMLBuf = null;
		CallableStatement objCstmt = null;
		int nErrCode = 0;
		String strErrMsg = null;
		
		try
		{
			/* input parameters */ 
			int nUserDbId = Integer.parseInt(p_objXMLParser.getValueOf("UserDBId"));
			String strCurrentDateTime = p_objXMLParser.getValueOf("CurrentDateTime");
			int nDocumentIndex = Integer.parseInt(p_objXMLParser.getValueOf("DocumentIndex"));
			String strVersionComment = p_objXMLParser.getValueOf("VersionComment",true);
			
			String strVersionNo	= p_objXMLParser.getValueOf("VersionNo");
			// Keep the version number up to the first digit after the decimal point
			if (strVersionNo.indexOf('.') >= 0 && strVersionNo.length() > strVersionNo.indexOf('.')+2)
				strVersionNo=strVersionNo.substring(0,strVersionNo.indexOf('.')+2);
			BigDecimal bdVersionNo = new BigDecimal(strVersionNo);
			
			int nNameLength = 0;
			int nLimitCount = 0;
			char sSupAnnotVersion = '\u0000';
			String strNameLength = p_objXMLParser.getValueOf("NameLength");
			String strLimitCount = p_objXMLParser.getValueOf("LimitCount");
			String strSupAnnotVersion = p_objXMLParser.getValueOf("SupAnnotVersion");
			
			if (!strNameLength.equals(""))	nNameLength = Integer.parseInt(strNameLength);
			if (!strLimitCount.equals(""))	nLimitCount = Integer.parseInt(strLimitCount);
			if (!strSupAnnotVersion.equals("")) 	sSupAnnotVersion = strSupAnnotVersion.charAt(0);
			
			objCstmt = p_objCon.prepareCall("{call PRTSetDocLatestVersion(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			objCstmt.setInt(1,nUserDbId); 
			objCstmt.setString(2,DatabaseTransactionServer.hostName);
			if (strCurrentDateTime.equals(""))
				objCstmt.setNull(3, Types.CHAR);
			else
				objCstmt.setString(3,strCurrentDateTime);
			objCstmt.setInt(4,nDocumentIndex);
			if (strVersionComment.equals(""))
				objCstmt.setNull(5, Types.CHAR);
			else
				objCstmt.setString(5,strVersionComment);

			objCstmt.setBigDecimal(6,bdVersionNo);

			if(nNameLength <= 0)
				objCstmt.setNull(7, Types.INTEGER);
			else
				objCstmt.setInt(7, nNameLength);
			
			if(nLimitCount <= 0)
				objCstmt.setNull(8, Types.INTEGER);
			else
				objCstmt.setInt(8, nLimitCount); 

			if(sSupAnnotVersion != '\0')
				objCstmt.setString(9,String.valueOf(sSupAnnotVersion));
			else
				objCstmt.setNull(9, Types.CHAR);

			objCstmt.registerOutParameter(10,Types.INTEGER); 	
			objCstmt.registerOutParameter(11,Types.CHAR); 
			objCstmt.registerOutParameter(12,OracleTypes.CURSOR); 
			objCstmt.registerOutParameter(13,OracleTypes.CURSOR); 
			objCstmt.registerOutParameter(14,OracleTypes.CURSOR); 
			objCstmt.registerOutParameter(15,OracleTypes.CURSOR); 
			objCstmt.registerOutParameter(16,OracleTypes.CURSOR); 
			objCstmt.registerOutParameter(17,OracleTypes.CURSOR); 
			objCstmt.registerOutParameter(18,OracleTypes.CURSOR); 
			objCstmt.registerOutParameter(19,OracleTypes.CURSOR); 
			objCstmt.registerOutParameter(20,OracleTypes.CURSOR); 
			objCstmt.registerOutParameter(21,OracleTypes.CURSOR); 
			objCstmt.registerOutParameter(22,Types.SMALLINT); 
			objCstmt.registerOutParameter(23,Types.VARCHAR); 

			String strMajorVersion	= p_objXMLParser.getValueOf("MajorVersion");

			if(strMajorVersion.equals(""))
				objCstmt.setNull(24,Types.CHAR); 
			else
				objCstmt.setString(24,strMajorVersion);

			int nQueryTimeout = ServerProperty.getReference().getQueryTimeout(p_objXMLParser.getValueOf("CabinetName"));
			objCstmt.setQueryTimeout(nQueryTimeout);
			objCstmt.execute();

			ResultSet rs = null;
			int nStatus = 0;
			int nLockByUserNext = 0;
			String sLockMessageNext = null;
			String strTmp = null;

			nStatus = objCstmt.getInt(10); 
			nLockByUserNext = objCstmt.getInt(22);
			sLockMessageNext = objCstmt.getString(23);

			objInputXMLBuf = new StringBuffer(500); //500 buffer size
			objInputXMLBuf.append(p_objXMLGenerator.createOutputFile("NGOSetAsLatestVersion"));
			objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("Status", String.valueOf(nStatus)));

			if(nStatus < 0)
			{
				if(sLockMessageNext == null)
					objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(nStatus, p_objCon, nUserDbId))); 
				else
					objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("Error", sLockMessageNext));

				objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("LockByUser", String.valueOf(nLockByUserNext)));  
				objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("LockMessage", sLockMessageNext));
			}
			else
			{	
				rs = (ResultSet) objCstmt.getObject(12);	

				if(rs != null)
				{
					objInputXMLBuf.append("<Document>\n");
					
					String strParentFolderIndex = null;
					int nDocOrderNo = 0;
					String strDocumentIndex = null; 
					String strDocumentVersionNo = null;
					String strDocumentName = null;
					String strCreationDateTime = null;
					String strRevisedDateTime = null;
					String strAccessDateTime = null;
					String strVersionFlag = null;
					String strAccessType = null;
					String strDocumentType = null; 
					String strTmpPart = null;
				
					while(rs.next())
					{
						strParentFolderIndex = String.valueOf(rs.getInt(1));
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("ParentFolderIndex", strParentFolderIndex));
					
						nDocOrderNo = rs.getInt(2);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("DocOrderNo", String.valueOf(nDocOrderNo)));
					
						strDocumentIndex = String.valueOf(rs.getInt(3));
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("DocumentIndex", strDocumentIndex));
					
						strDocumentVersionNo = String.valueOf(rs.getFloat(4));
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("DocumentVersionNo", strDocumentVersionNo));
					
						strDocumentName = rs.getString(6);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("DocumentName", rs.wasNull()?null:strDocumentName.trim()));
						
						strCreationDateTime = rs.getString(8);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("CreationDateTime", rs.wasNull()?null:strCreationDateTime.trim())); 
					
						strRevisedDateTime = rs.getString(9); 
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("RevisedDateTime", rs.wasNull()?null:strRevisedDateTime.trim()));
					
						strAccessDateTime = rs.getString(10);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("AccessDateTime", rs.wasNull()?null:strAccessDateTime.trim()));
					
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("DataDefIndex", String.valueOf(rs.getInt(11))));
					
						strVersionFlag = rs.getString(12); 
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("VersionFlag", rs.wasNull()?null:strVersionFlag.trim()));
					
						strAccessType = rs.getString(13); 
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("AccessType", rs.wasNull()?null:strAccessType.trim()));
						
						strDocumentType = rs.getString(14); 
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("DocumentType", rs.wasNull()?null:strDocumentType.trim()));
					
						strTmp = String.valueOf(rs.getInt(15));
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("CreatedByApp", strTmp));
					
						strTmp = rs.getString(17);
						boolean isIndexNull = rs.wasNull();
					
						if(!isIndexNull)
							strTmp = strTmp.trim();
						strTmp += "#";
					
						strTmpPart = rs.getString(18);
						strTmp += rs.wasNull()?null:strTmpPart.trim();
					
						// A SQL NULL in either column gives a null ISIndex, not the text "null".
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("ISIndex", isIndexNull || rs.wasNull() ? null : strTmp));
					
						strTmp = String.valueOf(rs.getInt(19));
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("NoOfPages", strTmp));
					
						strTmp = String.valueOf(rs.getInt(20));
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("DocumentSize", strTmp));
					
						strTmp = String.valueOf(rs.getInt(21));
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("FTSDocumentIndex", strTmp));
					
						strTmp = rs.getString(22);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("ODMADocumentIndex", rs.wasNull()?null:strTmp.trim()));
					
						
						strTmp = rs.getString(23);
					
						if(!rs.wasNull())
							strTmp = strTmp.trim();
					
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("EnableLog", strTmp));
					
						strTmp = rs.getString(24);
					
						if(!rs.wasNull())
							strTmp = strTmp.trim();
					
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("DocumentLock", strTmp));
						
						strTmp = rs.getString(26);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("Comment", rs.wasNull()?null:strTmp.trim()));
					
						
						strTmp = rs.getString(27);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("Author", rs.wasNull()?null:strTmp.trim()));//author
					
						
						strTmp = null;
						
						strTmp = rs.getString(28);
						if(!rs.wasNull())
							strTmp = strTmp.trim();
						strTmp += "#";
						
						strTmpPart = rs.getString(29);
						strTmp += rs.wasNull()?null:strTmpPart.trim();
						
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("TextISIndex", strTmp));
					
						strTmp = rs.getString(30);
						if(!rs.wasNull())
							strTmp = strTmp.trim();
					
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("FTSFlag", strTmp));
						
						strTmp = rs.getString(31);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("DocStatus", rs.wasNull()?null:strTmp.trim()));
					
						strTmp = rs.getString(32);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("ExpiryDateTime", rs.wasNull()?null:strTmp.trim()));
					
						strTmp = rs.getString(33);
					
						if(!rs.wasNull())
							strTmp = strTmp.trim();
					
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("FinalizedFlag", strTmp));
					
						strTmp = rs.getString(34);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("FinalizedDateTime", rs.wasNull()?null:strTmp.trim()));
					
						strTmp = rs.getString(36);
					
						if(!rs.wasNull())
							strTmp = strTmp.trim();
					
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("CheckoutStatus", strTmp));
					
						strTmp = rs.getString(39);
					
						if(!rs.wasNull())
							strTmp = strTmp.trim();
					
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("ACL", strTmp));

						strTmp = rs.getString(41);
					
						if(!rs.wasNull())
							strTmp = strTmp.trim();
					
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("ACLMoreFlag", strTmp));

					
						strTmp = rs.getString(42);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("CreatedByAppName", rs.wasNull()?null:strTmp.trim()));
						
						strTmp = rs.getString(43);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("PullPrintFlag", rs.wasNull()?null:strTmp.trim()));
										
						strTmp = rs.getString(45);
						if(!rs.wasNull())
							strTmp = strTmp.trim();
					
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("ThumbNailFlag", strTmp));
					}
					rs.close();
				}
					
				String strOwner = null;
				String strLockByUser = null;
				String strFinalizedBy = null;
				String strCheckoutBy = null;
				rs = (ResultSet) objCstmt.getObject(13);

				if(rs != null)
				{
					while(rs.next())
					{
						strOwner = rs.getString(1);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("Owner", rs.wasNull()?null:strOwner.trim()));
					
						strLockByUser = rs.getString(2);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("LockByUser", rs.wasNull()?null:strLockByUser.trim())); 
					
						strFinalizedBy = rs.getString(4);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("FinalizedBy", rs.wasNull()?null:strFinalizedBy.trim()));
					
						strCheckoutBy = rs.getString(5);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("CheckoutBy", rs.wasNull()?null:strCheckoutBy.trim())); 
					}
					rs.close();
				}

				//keywords
				String strKeyword = null;
				rs = (ResultSet) objCstmt.getObject(14);
				
				if(rs != null)
				{
					objInputXMLBuf.append("<Keywords>");
					while(rs.next())
					{
						objInputXMLBuf.append("<KeywordProperty>");
						strKeyword = rs.getString(1);
						objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("Keyword", rs.wasNull()?null:strKeyword.trim()));
						objInputXMLBuf.append("</KeywordProperty>");
					}
					objInputXMLBuf.append("</Keywords>");
					rs.close();
				}
				
				//Global indexes. 
				int nIndexId = 0; 
				for(int i=0; i<6; i++)
				{
					rs = (ResultSet) objCstmt.getObject(15+i);
				
					if(rs!=null)
					{
						String strIndexName = null;
						String strIndexType = null;
						String strLength = null;
						String strIndexFlag = null;
						String strIndexValue = null;
					
						objInputXMLBuf.append("<GlobalIndexes>");
						while(rs.next())
						{
							objInputXMLBuf.append("<Field>");
						
							nIndexId = rs.getInt(1);
							objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("IndexId", String.valueOf(nIndexId))); 
						
							strIndexName = rs.getString(2);
							objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("IndexName", rs.wasNull()?null:strIndexName.trim()));
							
							strIndexType = rs.getString(3);
							objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("IndexType", rs.wasNull()?null:strIndexType.trim()));
						
							strLength = String.valueOf(rs.getInt(4));
							objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("IndexLength", strLength));
						
							strIndexFlag = rs.getString(5);
							objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("IndexFlag", rs.wasNull()?null:strIndexFlag.trim()));
						
							strIndexValue = rs.getString(6);
							objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("IndexValue", rs.wasNull()?null:strIndexValue.trim()));
							objInputXMLBuf.append("</Field>");
						}
						objInputXMLBuf.append("</GlobalIndexes>");
						rs.close();
					} 
				}
				objInputXMLBuf.append("</Document>\n");
			}

			objInputXMLBuf.append(p_objXMLGenerator.closeOutputFile("NGOSetAsLatestVersion"));
			rs = null; 
			rs = null; 
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nErrCode = -1003;
			if(e.getErrorCode()==0)
			{
				JTSSQLError objJTSSQLError = new JTSSQLError(e.getSQLState());
				strErrMsg = objJTSSQLError.getMessage() + "(SQL State : " + e.getSQLState() + ")";
			}
			else
				 strErrMsg = e.getMessage();
			
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nErrCode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nErrCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nErrCode = -1000;
			strErrMsg = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nErrCode = -1000;
			strErrMsg = e.toString();
		}
		finally
		{
			try
			{
				if(objCstmt != null)
					objCstmt.close();
			}
			catch(Exception e)
			{
			}
			if(nErrCode != 0)
				throw new JTSException(nErrCode,strErrMsg);
		}
	
		return objInputXMLBuf.toString();
	}
}
