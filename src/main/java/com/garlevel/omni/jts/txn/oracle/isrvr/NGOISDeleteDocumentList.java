/*
 * Deletes a list of documents by packing each Document element's VolumeIndex and DocumentIndex as
 * "V#D," text into up to three string parameters of ISOraDocPkg.DBDeleteDocumentList. When the
 * list needs more than three chunks, the procedure runs once for each full set of three. The last,
 * partial set is sent with NULL in its unused slots. On success the reply carries Status 0, since
 * the procedure returns no status; a failing call surfaces only as a JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISDeleteDocumentList extends NGOServerInterface
{

	public NGOISDeleteDocumentList()	{		}

	public String execute(Connection docServiceConnnection, XMLParser xmlParserInput, XMLGenerator xmlGenerator) throws JTSException
	{
		int jtsErrorNo = 0;
		String jtsVarchar = null;
		StringBuffer output = null;
		CallableStatement cstmt=null;
		try
		{
			CallableStatement cs = null;
			int numAdded = 0;
			int flag=0;
			
			String cabinetName=xmlParserInput.getValueOf("CabinetName");
			
			String query = "{call ISOraDocPkg.DBDeleteDocumentList(?,?,?)}";
			cstmt = docServiceConnnection.prepareCall(query);
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));

			int numFlds = xmlParserInput.getNoOfFields("Document");

			StringBuffer tempBuff = null; int j = 0;

			// Pack "VolumeIndex#DocumentIndex," entries into three parameters of under 255 chars each per call
			if(  numFlds > 0)
			{		
				tempBuff = new StringBuffer( 255 );
				StringBuffer tempBuff1 = new StringBuffer( 20 );
				int bufferLength = 0;
				int hasInnerTags = 0;
				int outerIndex = 0;
				int tempindex = 0;

				for(int count = 0, start = 0, end = 0; count < numFlds; ++count)
				{
					// Each search starts at the previous element's end, so the elements are read
					// in document order.
					start = xmlParserInput.getStartIndex( "Document", end, 0 );
					end = xmlParserInput.getEndIndex( "Document", start, 0 );

					tempBuff1.append(xmlParserInput.getValueOf("VolumeIndex", start, end)).append("#");
					tempBuff1.append(xmlParserInput.getValueOf("DocumentIndex", start, end)).append(",");
					// With entries such as "1#100," of 6 chars, 42 fit in a chunk (252 chars). The
					// 43rd would reach 258, so the 252-char chunk is bound and the 43rd opens a
					// new chunk.
					tempindex = tempBuff1.length();
					if ( bufferLength + tempindex < 255 )
					{
						tempBuff.append( tempBuff1.toString() );
						bufferLength += tempindex;
					}					
					else
					{
						cstmt.setString( ++j, tempBuff.toString() );
						// Only three parameters exist, so once the third is bound the call is run and
						// the entry opens the first chunk of the next call.
						if ( j == 3 )
						{
							cstmt.execute();
							j = 0;
						}
						tempBuff = new StringBuffer( 255 );
						tempBuff.append( tempBuff1 );
						// Resetting the length to that of the carried entry keeps the 255 limit
						// counted from the start of the new chunk.
						bufferLength = tempBuff.length();
					}
					tempBuff1 = new StringBuffer( 20 );
				}					
			}

			// Continuing the example, 130 entries give chunks of 42, 42, 42 and 4. The first three
			// run inside the loop, and the last 4 entries go into parameter 1, with parameters 2
			// and 3 set to NULL.
			if ( j<3 )	
			{ 
				// With no Document elements, tempBuff stays null and all three parameters are
				// NULL, so the procedure still runs once.
				if(tempBuff!=null && tempBuff.length() > 0)
				{
					cstmt.setString( ++j, tempBuff.toString() );
				}

				while ( j<3 )
					cstmt.setNull( ++j, Types.CHAR );
			}

			cs = null;

			// This method issues no rollback, so executions already run inside the loop stay as
			// they are if this call fails.
			cstmt.execute();


			output = new StringBuffer(300);

			output.append(xmlGenerator.createOutputFile("NGOISDeleteDocumentList"));

			output.append( xmlGenerator.writeValueOf("Status", String.valueOf(0)));
			output.append(xmlGenerator.closeOutputFile("NGOISDeleteDocumentList"));
		}
		catch ( SQLException sqlEx )
		{
			ErrorLogger.getError(sqlEx);
			jtsErrorNo = -1003;	// SQL error
			jtsVarchar = sqlEx.getMessage();
		}
		catch ( NumberFormatException nfEx )
		{
			ErrorLogger.getError(nfEx);
			jtsErrorNo = -1012;	// invalid number
		}
		catch ( NullPointerException npEx )
		{
			ErrorLogger.getError(npEx);
			jtsErrorNo = -1001;	// null pointer
		}
		catch ( Exception catchEx )
		{
			ErrorLogger.getError(catchEx);
			jtsErrorNo = -1000;	// general failure
			jtsVarchar = catchEx.toString();
		}
		catch ( Error err1 )
		{
			ErrorLogger.getError(err1);
			jtsErrorNo = -1000;	// general failure
			jtsVarchar = err1.toString();
		}
		finally
		{
			try
			{
				if ( cstmt != null )	{	cstmt.close();	cstmt = null;	}
			}
			catch ( SQLException sqlEx )
			{
				// No Need for any handling
			}
			if ( jtsErrorNo != 0 )
				throw new JTSException(  jtsErrorNo, jtsVarchar );
		}
		return output.toString();
	}
}
