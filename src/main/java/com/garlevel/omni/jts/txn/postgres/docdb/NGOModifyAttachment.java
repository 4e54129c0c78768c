/*
 * Modifies one attachment (annotation object) by calling the PRTModifyAttachment database function
 * and returns an XML reply. Request values are read from the parser and bound as the function's
 * nine arguments; empty or non-positive values are bound as SQL NULL. The function returns one
 * text value holding a status and, on success, an object id, separated by JTSConstant.Char255.
 * That id is used to read the stored object back into an Attachment element. The transaction is
 * committed when the status is not negative and rolled back otherwise; any exception is turned
 * into a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOModifyAttachment extends NGOServerInterface {

	public String execute (Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{		
		int mainCode = 0;
		String subCode = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer outputXml = null;	
		PreparedStatement aspstmt = null;
		ResultSet asrs = null;
		try{
			// Auto-commit is turned off so the commit or rollback at the end decides whether the
			// function's changes stay.
			pstmt = con.prepareStatement(" select PRTModifyAttachment(?,?,?,?,?,?,?,?,?)");
			con.setAutoCommit(false);
			pstmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			pstmt.setString(2, DatabaseTransactionServer.hostName);		
			pstmt.setInt(3,Integer.parseInt(parser.getValueOf("ObjectIndex")));
			pstmt.setInt(4, Integer.parseInt(parser.getValueOf("PageNo")));
			String str3 = parser.getValueOf("AttachmentName");		
			if(str3.equals(""))
			{
				pstmt.setNull(5, Types.CHAR);
			}
			else
			{
				pstmt.setString(5, str3);
			}
			
			str3 = parser.getValueOf("ObjectType");
			// Unlike the other fields, ObjectType is tested for null rather than empty, so an
			// empty string is passed to the function as it is.
			if(str3 == null)
			{
				pstmt.setNull(6, Types.CHAR);
			}
			else
			{
				pstmt.setString(6, str3);
			}
			
			// ISIndex has the form imageIndex#volumeIndex[#...]
			str3 = parser.getValueOf("ISIndex");
			// An empty ISIndex sends NULL for both the image and the volume index.
			if(str3.equals(""))
			{
				pstmt.setNull(7, Types.INTEGER);
				pstmt.setNull(8, Types.INTEGER);
			}
			else
			{
				// If ISIndex has no '#', indexOf gives -1 and substring(0, -1) throws
				// StringIndexOutOfBoundsException, which is reported as code -1000.
				int iindex = str3.indexOf("#");
				// For example, "12#3" gives image 12 and volume 3, and "12#3#5" also gives volume
				// 3 because only the text before the second '#' is read.
				int imageIdx= Integer.parseInt(str3.substring(0, iindex));//image index
				// An image index of zero or less goes to the function as NULL.
				if (imageIdx > 0)
				{
					pstmt.setInt(7, imageIdx);			
				}
				else
				{
					pstmt.setNull(7, Types.INTEGER);			
				}
				
				str3=str3.substring(iindex+1);
				iindex = str3.indexOf("#");
				int volIdx=0;
				if(iindex <0)
					volIdx= Integer.parseInt(str3);//volumeindex
				else 
					volIdx= Integer.parseInt(str3.substring(0, iindex));//volumeindex


				// A volume index below zero becomes NULL, but zero is passed through.
				if (volIdx < 0)
				{
					pstmt.setNull(8, Types.INTEGER);
				}
				else
				{
					pstmt.setInt(8, volIdx);
				}
			}
			
			str3 = parser.getValueOf("NewObjectName");		
			if(!str3.equals(""))
			{
				pstmt.setString(9, str3);
			}
			else
			{
				pstmt.setNull(9, Types.CHAR);
			}
						
			pstmt.execute();
			
			int sRetVal = 0;
			String output = null;
			outputXml = new StringBuffer(500);					
			outputXml.append(generator.createOutputFile("NGOModifyAttachment"));
			rs = pstmt.getResultSet();
				
			// The first token is the status; a second token, if present, is the id of the modified
			// object.
			if (rs!= null && rs.next())
			{				
				output = rs.getString(1);
				StringTokenizer stringTokenizer;
				if (!output.equals(""))
				{
					stringTokenizer = new StringTokenizer(output,JTSConstant.Char255);
					sRetVal = Integer.parseInt(stringTokenizer.nextToken().trim());
					outputXml.append(generator.writeValueOf("Status",String.valueOf(sRetVal)));
					if (sRetVal < 0)
					{
						outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(sRetVal)));
					}
					else
					{
						if (stringTokenizer.hasMoreTokens())
						{
							rs.close();
							aspstmt = con.prepareStatement(" Select DocumentIndex,ObjectId,ObjectType,PageNo,ImageIndex,VolumeIndex,Notes from PDBAnnotationObject where ObjectId = ?");
							// The object is looked up by this id in PDBAnnotationObject, and each
							// matching row becomes one Attachment element.
							aspstmt.setInt(1,Integer.parseInt(stringTokenizer.nextToken().trim()));
							asrs = aspstmt.executeQuery();	
							String value = null;		
							if (asrs!= null)
							{ 	
								while(asrs.next()){	
									outputXml.append("<Attachment>\n");	
									value = asrs.getString(2);
									// When the column is NULL, null is passed to writeValueOf
									// instead of trimmed text.
									outputXml.append(generator.writeValueOf("ObjectIndex",(asrs.wasNull())?null:value.trim()));
									value = asrs.getString(3);
									outputXml.append(generator.writeValueOf("ObjectType",(asrs.wasNull())?null:value.trim()));
									value = asrs.getString( 4 );
									outputXml.append(generator.writeValueOf( "PageNo", (asrs.wasNull())? null: value.trim() ) );
									value = asrs.getString( 5 );
									// ISIndex is rebuilt as "image#volume", for example 12 and 3
									// give "12#3", and a missing image gives "null#3".
									if (value==null)
										value="null#";
									else
										value += "#";
									value +=  asrs.getString( 6 );	
									// wasNull refers to the volume column read last, so a NULL
									// volume makes the whole ISIndex null.
									outputXml.append(generator.writeValueOf( "ISIndex", (asrs.wasNull())? null: value.trim() ) );
									value = asrs.getString( 7 );
									outputXml.append(generator.writeValueOf( "AttachmentName", (asrs.wasNull())? null: value.trim() ) );
									outputXml.append("</Attachment>\n");	
								}
							}
						}
					}
				}
			}	
			// Resources are closed here and set to null so that the finally block does not close
			// them a second time.
			if (rs!= null)
			{
				rs.close();
				rs = null;
			}
			if (asrs!= null)
			{
				asrs.close();
				asrs = null;
			}
			if (aspstmt!=null)
			{
				aspstmt.close();
				aspstmt = null;
			}
			if (pstmt!=null)
			{
				pstmt.close();
				pstmt = null;
			}
			outputXml.append(generator.closeOutputFile("NGOModifyAttachment"));
			// sRetVal stays 0 when the function returns no row or an empty string, so that case is
			// committed.
			if(sRetVal >=0)
				con.commit();
			else
				con.rollback();
		}
		catch(SQLException err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			// Each exception type maps to its own code: -1003 for SQL, -1012 for number parsing,
			// -1001 for null, and -1000 for anything else.
			mainCode = -1003;
			subCode = err.getMessage();
		}
		catch(NumberFormatException err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1012;
			subCode = err.getMessage();
		}
		catch(NullPointerException err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1001;
			subCode = err.getMessage();
		}
		catch(Exception err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1000;
			subCode = err.getMessage();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1000;
			subCode = err.getMessage();
		}
		finally
		{
			try
			{
				if (mainCode != 0)
				{
					// Work is rolled back only when an exception was caught.
					con.rollback();
				}
				if (rs!= null)
				{
					rs.close();
					rs = null;
				}
				if (asrs!= null)
				{
					asrs.close();
					asrs = null;
				}
				if (aspstmt!=null)
				{
					aspstmt.close();
					aspstmt = null;
				}
				if (pstmt!=null)
				{
					pstmt.close();
					pstmt = null;
				}
			}
			catch(Exception err)
			{
				DatabaseTransactionServer.errorlog.debug("",err);
				mainCode = -1000;
				subCode = err.toString();
			}
			// When an error code is set, the method throws instead of returning the XML.
			if (mainCode != 0)
			{
				throw new JTSException(mainCode, subCode);
			}
			else
			{
				return outputXml.toString();
			}
		}		
	}
	
}
