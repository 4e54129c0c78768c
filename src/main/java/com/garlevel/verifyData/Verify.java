/*
 * Checks each PDBDocument row in a document-index range against the image store. For each document
 * it checks the ISDoc and ISVolBlock rows, the PN volume file that Volume.cfg maps to, and the
 * 5-byte header and 960-byte recovery block at the document's offset; for TIF/TIFF documents it
 * also checks the image bytes, header and page count. The constructor opens the day's success and
 * failure reports. startVerification walks the range in batches and writes one tab-separated line
 * per document to one of the two reports, using the label-to-path table that readCFGFile fills to
 * find PN files. Each outcome is also stored in ImageVerifyTable, and after every batch the next
 * start index is saved to input/userInfo.properties so that a later run resumes there.
 */
package com.garlevel.verifyData;

import ISPack.CPISGeneral;
import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.DataObject.JPDBString;

import com.garlevel.exec.RunApp;
import com.garlevel.general.InputParameters;
import com.garlevel.niplj.fileformat.Tif6;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class Verify extends CPISGeneral {
	private InputParameters ipParam;
	/**
	 * Keys are LabelName values from Volume.cfg, upper-cased and trimmed; values are the matching
	 * Path directories that hold PN files. Filled by readCFGFile and read when a document's PN
	 * file is located.
	 */
	private Hashtable LabelLookup = new Hashtable();
	private static boolean isddtInfo = false;
	/**
	 * Static, so it is shared by every Verify instance; it maps a data definition index to its
	 * class name. When a key is present, the PDBDataDefinition query is skipped.
	 */
	private static HashMap ddtInfo = new HashMap();
	/**
	 * hashFieldNames, hashFieldLists and hashFieldNo are keyed by the same data definition Integer
	 * and are filled together the first time a class is seen. hashFieldLists holds open
	 * PreparedStatements, or null for a class without fields, and these are closed in the final
	 * cleanup of startVerification.
	 */
	private HashMap hashFieldNames = new HashMap();
	private HashMap hashFieldLists = new HashMap();
	private HashMap hashFieldNo = new HashMap();
	FileWriter fw = null;
	FileWriter fw1 = null;
	BufferedWriter out = null;
	BufferedWriter out1 = null;
	/**
	 * Cleared after the first document is processed, so the header goes to both reports once per
	 * instance.
	 */
	boolean boolWriteHeader = true;
	/**
	 * Set once the table check has run, so a repeated startVerification on this instance skips the
	 * catalog query.
	 */
	boolean boolTableExists = false;

    /**
     * Opens both report writers in append mode. Because the name carries only the date, every run
     * on the same day adds to the same two files. If opening the success report fails, the
     * constructor returns before the failure report is opened.
     */
    public Verify(InputParameters inputParameters) {
		ipParam = inputParameters;
		String datTime = getDateTime();
		try {
			File file = new File("reports");
			file.mkdir();
			fw = new FileWriter("reports" + System.getProperty("file.separator") + "SuccessReport_" + datTime + ".log", true);
			out = new BufferedWriter(fw);
		} catch (Exception exce) {
			System.out.println("error in opening report file::::");
			exce.printStackTrace();
			return;
		}
		try {
			File file = new File("reports");
			file.mkdir();
			fw1 = new FileWriter("reports" + System.getProperty("file.separator") + "FailureReport_" + datTime + ".log", true);
			out1 = new BufferedWriter(fw1);
		} catch (Exception exce) {
			System.out.println("error in opening report file::::");
			exce.printStackTrace();
			return;
		}
    }

    private boolean partial = false;
    private String updateFlag = "N";

    /**
     * Returns 1 when the whole range has been walked and 0 when any exception reaches the outer
     * catch. Batches finished before that point keep their reports, table rows and saved resume
     * index.
     */
    public int startVerification() {
    	Connection con = null;
    	Statement stmt = null;
    	ResultSet rs = null;
    	ResultSet rs1 = null;
    	ResultSet rs2 = null;
    	ResultSet rs3 = null;
    	PreparedStatement rs4 = null;
    	ResultSet rs5 = null;
    	PreparedStatement rsFieldList = null;
    	PreparedStatement rsDDT = null;
    	PreparedStatement rsDDFieldIndex = null;
    	String fieldHeader = "";
    	String tableName = "ImageVerifyTable";
    	int currentDocIndex = -1;
    	RandomAccessFile ras = null;

    	PreparedStatement insertPS = null;
    	PreparedStatement selectDocPS = null;
    	PreparedStatement selectVerifyPS = null;
    	PreparedStatement procCountPS = null;
    	PreparedStatement updateVerifyPS = null;

    	try {
    		// Holds the extracted .tif file and its hex dump for one document at a time; the
    		// per-document finally deletes both.
    		File tempDir = new File("tempPNFiles");
    		tempDir.mkdir();
    		
    		int siteId = ipParam.getSiteId();

    		String cfgPath = ipParam.getCFGPath();
    		// Must run before the document loop, because the PN directory for each document is
    		// looked up in LabelLookup.
    		readCFGFile(cfgPath + File.separator + "Volume.cfg");
    		Class.forName(ipParam.getDBDriver());

    		JPISRecoverDoc recDoc = new JPISRecoverDoc();
    		JPDBRecoverDocData recDocData = new JPDBRecoverDocData();

    		int docCount = 1;
    		String value = "";
    		con = DriverManager.getConnection(ipParam.getDBUrl(), ipParam.getDBUserName(), ipParam.getDBPassword());

    		if (!boolTableExists) {
				// Each branch checks its own system catalog and creates ImageVerifyTable with
				// matching column types; any type other than mssql or oracle is handled with the
				// PostgreSQL catalog pg_class.
				if(ipParam.getDBType().equalsIgnoreCase("mssql"))
    			{
    				String sqlTxt = " SELECT * FROM sysobjects WHERE NAME = '"+tableName+"'";
    				try {
						stmt =con.createStatement();
						rs = stmt.executeQuery(sqlTxt);
						if (!rs.next()) {
							stmt.execute("CREATE TABLE "+tableName+" (DocumentIndex int CONSTRAINT pk_verifydoc PRIMARY KEY Clustered, Status varchar(50), StatusMessage varchar(100), VerifiedDateTime DateTime)");
						}
    				} finally {
						if(stmt != null)
						{
							stmt.close();
							stmt = null;
						}
    					if(rs != null)
    					{
    						rs.close();
    						rs = null;
    					}
					}
    			}
				else if(ipParam.getDBType().equalsIgnoreCase("oracle"))
				{
					// Oracle keeps unquoted table names in upper case, so the name is upper-cased
					// before comparing with USER_TABLES.
					String sqlTxt = " SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = '"+tableName.toUpperCase()+"'";
					try {
						stmt =con.createStatement();
						rs = stmt.executeQuery(sqlTxt);
						if (!rs.next()) {
							stmt.execute("CREATE TABLE "+tableName+" (DocumentIndex NUMBER(10, 0) CONSTRAINT pk_verifydoc PRIMARY KEY, Status varchar2(50), StatusMessage varchar2(100), VerifiedDateTime Date)");
						}
					} finally {
						if(stmt != null)
						{
							stmt.close();
							stmt = null;
						}
						if(rs != null)
						{
							rs.close();
							rs = null;
						}
					}
	    		}
				else
	    		{
					String sqlTxt = " SELECT 1 FROM pg_class WHERE UPPER(relname)= '"+tableName.toUpperCase()+"'";
					try{
						stmt =con.createStatement();
						rs = stmt.executeQuery(sqlTxt);
						if (!rs.next()) {
							stmt.execute("CREATE TABLE "+tableName+" (DocumentIndex INT8 CONSTRAINT pk_verifydoc PRIMARY KEY, Status varchar(50), StatusMessage varchar(100), VerifiedDateTime TIMESTAMP)");
						}
		    		} finally {
						if(stmt != null)
						{
							stmt.close();
							stmt = null;
						}
						if(rs != null) 
						{
							rs.close();
							rs = null;
						}
					}
	    		}
    			boolTableExists = true;
    		}
			// VerifiedDateTime is filled by the database's own current-time function, so it holds
			// the server's clock rather than this machine's.
			if (ipParam.getDBType().equalsIgnoreCase("mssql")) {
    			insertPS = con.prepareStatement("INSERT INTO " + tableName + " VALUES(?,?,?, GetDate())");
    			updateVerifyPS = con.prepareStatement("UPDATE " + tableName + " SET Status = ?, StatusMessage = ?, VerifiedDateTime = GetDate() WHERE DocumentIndex = ?");
			} else if (ipParam.getDBType().equalsIgnoreCase("oracle")) {
				insertPS = con.prepareStatement("INSERT INTO " + tableName + " VALUES(?,?,?, sysdate)");
				updateVerifyPS = con.prepareStatement("UPDATE " + tableName + " SET Status = ?, StatusMessage = ?, VerifiedDateTime = sysdate WHERE DocumentIndex = ?");
    		} else {
				insertPS = con.prepareStatement("INSERT INTO " + tableName + " VALUES(?,?,?, now())");
				updateVerifyPS = con.prepareStatement("UPDATE " + tableName + " SET Status = ?, StatusMessage = ?, VerifiedDateTime = now() WHERE DocumentIndex = ?");
    		}
			// Used to pick between update and insert per document, so verifying a document again
			// replaces its earlier result instead of inserting a second row under the primary key.
			selectVerifyPS = con.prepareStatement("SELECT 1 FROM " + tableName + " WHERE DocumentIndex = ?");

    		int startDocumentIndex = ipParam.getStartDocumentIndex();
    		// A start index of 0 means none was given, and verification begins at index 1.
    		if (startDocumentIndex == 0) {
				startDocumentIndex = 1;
			}
			
    		int nextDocIndex = startDocumentIndex;
    		int batchSize = ipParam.getBatchSize();
    		int endDocumentIndex = ipParam.getEndDocumentIndex();

    		int currentDocumentIndex = -1;
    		int numberOfDocumentsVerified = 0;
    		int endIndex = 0;
    		String startDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());

    		// An end index of 0 means verify up to the highest existing DocumentIndex. On an empty
    		// PDBDocument, MAX returns NULL, getInt gives 0 and the batch loop never runs.
    		if (endDocumentIndex == 0) {
    			try {
    				if(ipParam.getDBType().equalsIgnoreCase("mssql"))
    					procCountPS = con.prepareStatement("SELECT MAX(DocumentIndex) FROM PDBDocument WITH (nolock)");
        			else 
    					procCountPS = con.prepareStatement("SELECT MAX(DocumentIndex) FROM PDBDocument");
    				rs5 = procCountPS.executeQuery();
        			while (rs5.next()) {
        				endIndex = rs5.getInt(1);
        			}
        		} finally {
        			if(procCountPS != null)
					{
        				procCountPS.close();
        				procCountPS = null;
					}
    				if(rs5 != null) 
					{
						rs5.close();
						rs5 = null;
					}
				}
    		}
    		else 
    		{
				endIndex = endDocumentIndex;
    		}
			if (ipParam.getDBType().equalsIgnoreCase("mssql")) {
    			selectDocPS = con.prepareStatement("SELECT DocumentIndex,Name,DataDefinitionIndex,DocumentType,ImageIndex,VolumeId,NoOfPages,DocumentSize,AppName, CreatedDateTime FROM " + "PDBDocument WITH (NOLOCK) WHERE DocumentIndex BETWEEN ? AND ? ORDER BY DocumentIndex");
    		} 
    		else 
    		{
				selectDocPS = con.prepareStatement("SELECT DocumentIndex,Name,DataDefinitionIndex,DocumentType,ImageIndex,VolumeId,NoOfPages,DocumentSize,AppName, CreatedDateTime FROM " + "PDBDocument WHERE DocumentIndex BETWEEN ? AND ? ORDER BY DocumentIndex");
    		}
			
			// Example: start 1, batchSize 50, endIndex 120 gives batches 1..51, 52..102 and
			// 103..120, after which nextDocIndex becomes 121 and the loop ends.
			while (nextDocIndex <= endIndex) {
				int startNum = nextDocIndex;
				// BETWEEN is inclusive, so each batch spans batchSize + 1 indexes; with batchSize
				// 0 each batch covers a single index.
				int endNum = startNum + batchSize;
				if (endNum > endIndex) {
					endNum = endIndex;
				}
				selectDocPS.setInt(1, startNum);
				selectDocPS.setInt(2, endNum);
				rs = selectDocPS.executeQuery();
				rsDDT = null;

				while (rs.next()) {
					StringBuffer strBuff = new StringBuffer();
					File pnFile = null;
					StringBuffer sbFields = null;
					File file = null;
					String imageFielName = null;
					FileOutputStream fos = null;
					String remarks = null;
					File delFile = null;
					JPDBString fileName = null;
					boolean status = true;
					String CFlag = "Y";
					currentDocumentIndex = rs.getInt(1);
					String name = rs.getString(2);
					int docDataDefIndex = rs.getInt(3);
					String documentType = rs.getString(4);
					int imageIndex = rs.getInt(5);
					int volumeId = rs.getInt(6);
					int numberOfPages = rs.getInt(7);
					int documentSize = rs.getInt(8);
					String AppName = rs.getString(9);
					String createdDateTime = rs.getString(10);
					Integer intObj = new Integer(docDataDefIndex);

					// -2 marks values that have not been read from ISDoc; they are only used once
					// the ISDoc lookup has succeeded.
					int VolBlockId = -2;
					int DocSize = -2;
					int OffSet = -2;
					String ImageServer_Data = null;
					String datClassName = null;
					StringBuffer sbDataFieldValues = new StringBuffer();

					try {
						// A document with a data definition index of 0 or less gets no class name
						// and no field values, so its report line shows "null" in the DatClassName
						// column.
						if (docDataDefIndex > 0) {

							if (ddtInfo.containsKey(intObj)) {
								datClassName = ((String) ddtInfo.get(intObj)).trim();
							} 
							else
							{
								try {
									rsDDT = con.prepareStatement("SELECT DataDefName FROM PDBDataDefinition where DataDefIndex = ?");
									rsDDT.setInt(1, docDataDefIndex);
									rs1 = rsDDT.executeQuery();
									while (rs1.next()) {
										datClassName = rs1.getString(1).trim();
									}
								} 
								finally
								{
									if(rsDDT != null)
									{
										rsDDT.close();
									}
									if(rs1 != null)
									{
										rs1.close();
									}
								}
							}
							try {
								int noOfFields = 0;
								// Reads the class's field list on first sight and caches the
								// names, the prepared value query and the field count, so later
								// documents of the same class reuse them.
								if (!hashFieldLists.containsKey(intObj)) {
									StringBuffer sbFieldIndx = new StringBuffer();
									StringBuffer sbFieldNames = new StringBuffer();
									if(ipParam.getDBType().equalsIgnoreCase("mssql"))
										rsDDFieldIndex = con.prepareStatement("SELECT A.DataFieldIndex, DataFieldName " + "FROM PDBDataFieldsTable A with (nolock), " + "PDBGlobalIndex B with (nolock) " + "WHERE A.DataFieldIndex = B.DataFieldIndex " + "AND DataDefIndex = ?");
									else 
										rsDDFieldIndex = con.prepareStatement("SELECT A.DataFieldIndex, DataFieldName " + "FROM PDBDataFieldsTable A , " + "PDBGlobalIndex B  " + "WHERE A.DataFieldIndex = B.DataFieldIndex " + "AND DataDefIndex = ?");
									rsDDFieldIndex.setInt(1, docDataDefIndex);
									rs2 = rsDDFieldIndex.executeQuery();
									while (rs2.next()) {
										int fieldIndex = rs2.getInt(1);
										String fieldName = rs2.getString(2).trim();
										sbFieldIndx.append(",");
										// Values sit in table DDT_<defIndex> in columns named
										// Field_<fieldIndex>, one per row returned here.
										sbFieldIndx.append("Field_" + fieldIndex);
										sbFieldNames.append("\t");
										sbFieldNames.append(fieldName);
										noOfFields++;
									}

									// substring(1) drops the leading comma, e.g.
									// ",Field_3,Field_7" becomes "Field_3,Field_7".
									// A data class without fields has no field values to read.
									String strFieldSelect = noOfFields == 0 ? null : sbFieldIndx.substring(1);
									// The names are tab-prefixed and kept in the same order as the
									// selected columns, so each value appended later lands under
									// its own name.
									fieldHeader = sbFieldNames.toString();
									hashFieldNames.put(intObj, fieldHeader);
									if (noOfFields == 0)
										rsFieldList = null;
									else if(ipParam.getDBType().equalsIgnoreCase("mssql"))
										rsFieldList = con.prepareStatement("SELECT " + strFieldSelect + " FROM DDT_" + docDataDefIndex + " WITH (NOLOCK) WHERE " + "FoldDocFlag = ? AND FoldDocIndex = ?");
									else
										rsFieldList = con.prepareStatement("SELECT " + strFieldSelect + " FROM DDT_" + docDataDefIndex + "  WHERE " + "FoldDocFlag = ? AND FoldDocIndex = ?");

									hashFieldLists.put(intObj, rsFieldList);
									hashFieldNo.put(intObj, new Integer(noOfFields));
								} else {
									fieldHeader = (String) hashFieldNames.get(intObj);
									rsFieldList = (PreparedStatement) hashFieldLists.get(intObj);
									noOfFields = ((Integer) hashFieldNo.get(intObj)).intValue();
								}
								// Reads the document's row in the class table, the one with
								// FoldDocFlag "D" and FoldDocIndex equal to this document's index.
								if (rsFieldList != null) {
									rsFieldList.setString(1, "D");
									rsFieldList.setInt(2, currentDocumentIndex);
									rs3 = rsFieldList.executeQuery();
								}
								// Every matching row appends noOfFields values. A SQL NULL becomes
								// a single space so that the tab-separated column count stays the
								// same.
								while (rs3 != null && rs3.next()) {
									for (int i = 1; i <= noOfFields; i++) {
										String fieldValue = rs3.getString(i);
										if (rs3.wasNull())
											fieldValue = " ";
										sbDataFieldValues.append("\t");
										sbDataFieldValues.append(fieldValue);
									}
								}
							} 

							finally {
								// Only the field-list query is closed here; the value statement
								// stays open in hashFieldLists for reuse.
								if(rsDDFieldIndex != null)
								{
									rsDDFieldIndex.close();
									rsDDFieldIndex = null;
								}
								if(rs2 != null)
								{
									rs2.close();
									rs2 = null;
								}
								if(rs3 != null)
								{
									rs3.close();
									rs3 = null;
								}
							}
						}
						if (boolWriteHeader) {
							// The field-name columns come from fieldHeader as it stands for the
							// first document processed. Documents of other classes write their own
							// values under those same headings.
							String header = "DocumentIndex" + "\t" + "Document Name" + "\t" + "CreatedDateTime" + "\t" + "NoOfPages" + "\t" + "DocumentSize" + "\t" + "File Extension" + "\t" + "PNFile" + "\t" + "Status" + "\t" + "Remarks" + "\t" + "DatClassName" + fieldHeader + "\n";
							out.write(header);
							out.flush();
							boolWriteHeader = false;
							out1.write(header);
							out1.flush();
						}
						try {
							if(ipParam.getDBType().equalsIgnoreCase("mssql"))
								rs4 = con.prepareStatement("SELECT VolBlockId, DocSize, VolBlockOffset " + "FROM ISDoc WITH (NOLOCK) " + "WHERE DocIndex = ? AND VolumeId = ? AND SiteId = ?");
							else 
								rs4 = con.prepareStatement("SELECT VolBlockId, DocSize, VolBlockOffset " + "FROM ISDoc  " + "WHERE DocIndex = ? AND VolumeId = ? AND SiteId = ?");
							// ISDoc is keyed by the document's ImageIndex, its VolumeId and the
							// configured site. No row fails the document before any file access.
							rs4.setInt(1, imageIndex);
							rs4.setInt(2, volumeId);
							rs4.setInt(3, siteId);
							rs2 = rs4.executeQuery();
							if (rs2.next()) {
								VolBlockId = rs2.getInt(1);
								DocSize = rs2.getInt(2);
								OffSet = rs2.getInt(3);
							} else {
								status = false;
								CFlag = "N";
								remarks = " Document does not exist in ImageServer table";
							}
						} finally {
							if(rs2 != null)
							{
								rs2.close();
								rs2 = null;
							}
							if(rs4 != null)
							{
								rs4.close();
								rs4 = null;
							}
						}
						if (status) {
							// The size recorded by the image store must equal
							// PDBDocument.DocumentSize; the byte count read from the PN file is
							// taken from DocSize.
							if (DocSize != documentSize) {
								status = false;
								CFlag = "N";
								remarks = " Image Server document size does does not match with PDBDocument data size";
							}
						}
						if (status) {
							try {
								if(ipParam.getDBType().equalsIgnoreCase("mssql"))
									rs4 = con.prepareStatement("SELECT VolBlockPath FROM ISVolBlock WITH (NOLOCK) WHERE SiteId = ? AND VolumeId = ? AND VolBlockId = ?");
								else
									rs4 = con.prepareStatement("SELECT VolBlockPath FROM ISVolBlock  WHERE SiteId = ? AND VolumeId = ? AND VolBlockId = ?");

								rs4.setInt(1, siteId);
								rs4.setInt(2, volumeId);
								rs4.setInt(3, VolBlockId);
								rs3 = rs4.executeQuery();
								ImageServer_Data = null;
								// If several rows match, the last one read is used.
								while (rs3.next()) {
									ImageServer_Data = rs3.getString(1);
								}
							} finally {
								if(rs3 != null)
								{
									rs3.close();
									rs3 = null;
								}
								if(rs4 != null)
								{
									rs4.close();
									rs4 = null;
								}
							}
							if (ImageServer_Data == null) {
								status = false;
								CFlag = "N";
								remarks = " Volume block does not exist in ImageServer table";
							}
							if (status) {
								// The lookup key is the volume block path with its first four
								// characters dropped, then upper-cased and trimmed to match
								// readCFGFile's keys. When no label matches, tempPath is null and
								// java.io.File resolves the file name on its own, relative to the
								// working directory.
								String tempPath = (String) LabelLookup.get(ImageServer_Data.substring(4).toUpperCase().trim());
								fileName = new JPDBString();
								// Builds the PN file's name from volume, block and site into
								// fileName.value; that name is joined to the label's directory.
								CPISGeneral.BuildImageFileName((short) volumeId, VolBlockId, (short) siteId, (short) 0, (short) 0, "3.5", fileName);
								imageFielName = fileName.value;
								pnFile = new File(tempPath, imageFielName);
								if (!pnFile.exists()) {
									status = false;
									CFlag = "N";
									remarks = " PN Image File does not exist";
								}
							}
						}
						if (status) {
							// Document block in the PN file: 5-byte "ISDOC" header, 960 bytes of recovery info, then the image data
							ras = new RandomAccessFile(pnFile, "r");
							ras.seek(OffSet);
							int size = 5;
							byte[] headerByte = new byte[size];
							ras.read(headerByte, 0, size);
							String docHeader = new String(headerByte);
							ras.seek(OffSet + 5);
							size = 960;
							byte[] recoveryLogByte = new byte[size];
							ras.read(recoveryLogByte, 0, size);
							// Decodes the 960 bytes into recDoc and recDocData; recDoc's document
							// index and size are then checked against ImageIndex and ISDoc's
							// DocSize.
							CPISGeneral.ConvertByteArrayToRecoveryInfo(recoveryLogByte, recDoc, recDocData);
							if (!docHeader.equalsIgnoreCase("ISDOC")) {
								status = false;
								CFlag = "N";
								remarks = " PN doc header in not valid" + "_" + docHeader + "_" + "ISDOC";
							} else if (imageIndex != recDoc.m_nDocIndex || DocSize != recDoc.m_nDocSize) {
								status = false;
								CFlag = "N";
								remarks = " PN doc header data does not match with database data";
							}
						}
						// Only TIF or TIFF documents, compared case-insensitively after trimming,
						// get the image checks. Documents of any other AppName succeed once the
						// header checks pass.
						if (status && (AppName.trim().equalsIgnoreCase("TIF") || AppName.trim().equalsIgnoreCase("TIFF"))) {
							delFile = null;
							// 965 is the 5-byte header plus the 960-byte recovery block, so this
							// is where the image data starts.
							ras.seek(OffSet + 965);
							int docHeaderLength = 2;
							int headerSize = 0;
							int size = DocSize;
							byte[] Doc = new byte[size];
							ras.read(Doc, 0, size);
							// The offset is part of the temp name so that documents stored in the
							// same PN file get different temp files.
							String tiffName = imageFielName + "_" + OffSet;
							file = new File(tempDir, tiffName + ".tif");
							fos = new FileOutputStream(file);
							fos.write(Doc);
							fos.flush();
							fos.close();
							fos = null;
							file = new File(tempDir, tiffName + ".tif");

							if ((int) file.length() != documentSize) {
								status = false;
								CFlag = "N";
								remarks = " Tiff image size is not same as database size";
							}

							if (status) {
								// The hex text of the extracted file is also written to a .txt
								// file beside it; both are deleted in the finally block below.
								String hex = Hexview.getHexView(file.getAbsolutePath());
								delFile = new File(tempDir, tiffName + ".txt");
								fos = new FileOutputStream(delFile);
								fos.write(hex.getBytes());
								fos.flush();
								fos.close();
								fos = null;
								// The dump must begin with the two bytes 49 49; any other first
								// pair fails the document as an invalid TIFF header.
								if (!hex.startsWith("49 49")) {
									status = false;
									CFlag = "N";
									remarks = " Tiff header is not valid";
								}

							}

							try {

								if (status) {
									// The page count is read from the extracted file and must
									// equal PDBDocument.NoOfPages. Any exception while counting is
									// reported as an invalid TIFF format.
									int pageCount = Tif6.getPageCount(file.getAbsolutePath());
									if (pageCount != numberOfPages) {
										status = false;
										CFlag = "N";
										remarks = " No of pages in Tif file does not match that in database";
									}
								}
							} catch (Exception exce) {
								status = false;
								CFlag = "N";
								remarks = " Invalid tiff format. Error while retrieving page count from tif image";
							}

							if (status) {
								// Each page from 1 to NoOfPages is extracted from the PN file
								// itself into memory and then discarded; only an exception counts.
								// The loop keeps going after a failure, and every failing page
								// sets the same remark.
								for (int i = 1; i <= numberOfPages; i++) {
									ByteArrayOutputStream bos = null;
									FileInputStream fis = null;
									try {
										bos = new ByteArrayOutputStream();
										Tif6.retrieveISPage(pnFile.getAbsolutePath(), OffSet + 965, i, bos);
									} catch (Exception excep) {
										excep.printStackTrace();
										status = false;
										CFlag = "N";
										remarks = " Error in verifying tiff pages";
									} finally {
										if(bos != null) 
										{
											bos.close();
											bos = null;
										}
										if(fis != null)
										{
											fis.close();
											fis = null;
										}
									}
								}
							}
						}
					} finally {
						// Runs even when a check throws, so temp files and the PN file handle are
						// released. The exception then reaches the outer catch and ends the run
						// with 0.
						if (delFile != null) {
							delFile.delete();
							delFile = null;
						}
						if (file != null) {
							file.delete();
							file = null;
						}
						if (ras != null) {
							ras.close();
							ras = null;
						}
						if (fos != null) {
							fos.close();
							fos = null;
						}
					}
					// Columns follow the header order: index, name, creation time, pages, size,
					// AppName, PN path, status, remarks, class name, then the tab-prefixed field
					// values.
					strBuff.append(currentDocumentIndex);
					strBuff.append("\t");
					strBuff.append(name);
					strBuff.append("\t");
					strBuff.append(createdDateTime);
					strBuff.append("\t");
					strBuff.append(numberOfPages);
					strBuff.append("\t");
					strBuff.append(documentSize);
					strBuff.append("\t");
					strBuff.append(AppName);
					strBuff.append("\t");
					// pnFile stays null when the document failed before its PN path was built, and
					// a space keeps the column in place.
					if (pnFile != null) {
						strBuff.append(pnFile.getAbsolutePath());
					} else {
						strBuff.append(" ");
					}
					pnFile = null;
					// A successful document always gets the fixed remark, whatever remark was set
					// earlier.
					if (status) {
						remarks = " Valid document image";
						value = "Success";
						strBuff.append("\t");
						strBuff.append(value);
						strBuff.append("\t");
						strBuff.append(remarks);
						strBuff.append("\t");
						strBuff.append(datClassName);
						strBuff.append(sbDataFieldValues.toString());
						strBuff.append("\n");
						out.write(strBuff.toString());
						out.flush();
					} 
					else 
					{
						value = "Failed";
						strBuff.append("\t");
						strBuff.append(value);
						strBuff.append("\t");
						strBuff.append(remarks);
						strBuff.append("\t");
						strBuff.append(datClassName);
						strBuff.append(sbDataFieldValues.toString());
						strBuff.append("\n");
						out1.write(strBuff.toString());
						out1.flush();
					}
					numberOfDocumentsVerified++;
					try {
						selectVerifyPS.setInt(1, currentDocumentIndex);
						rs5 = selectVerifyPS.executeQuery();
						if (rs5.next()) {
							updateVerifyPS.setString(1, value);
							updateVerifyPS.setString(2, remarks);
							updateVerifyPS.setInt(3, currentDocumentIndex);
							updateVerifyPS.execute();
						} else {
							insertPS.setInt(1, currentDocumentIndex);
							insertPS.setString(2, value);
							insertPS.setString(3, remarks);
							insertPS.execute();
						}
					} finally {
						if(rs5 != null)
						{
							rs5.close();
							rs5 = null;
						}
					}
				}
				rs.close();
				rs = null;
				// The next batch begins right after endNum and is capped at endIndex + 1. For
				// example, endNum 120 with endIndex 120 gives 121, which ends the loop and saves
				// 121 as the resume point.
				nextDocIndex = endNum;
				nextDocIndex++;
				if (nextDocIndex > endIndex) {
					nextDocIndex = endIndex + 1;
				}
				// Saving the next start index after each batch lets a later run that reads
				// startDocumentIndex from this file continue where this one stopped.
				RunApp.prop.setProperty("startDocumentIndex", String.valueOf(nextDocIndex));
				// This local stream hides the field writer of the same name for the rest of the
				// loop body; the outer finally still closes the field writer.
				FileOutputStream out = null;
				try {
					out = new FileOutputStream("input/userInfo.properties");
					RunApp.prop.save(out, "");
					out.flush();
					out.close();
					out = null;
				} finally {
					if(out != null)
					{
						out.close();
						out = null;
					}
				}
				out = null;
				try {
					// Opened without append, so each batch replaces the day's status file with the
					// latest progress and counts.
					out = new FileOutputStream("reports" + System.getProperty("file.separator") + "StatusInfo_" + getDateTime() + ".log");
					Properties statusProp = new Properties();
					String endDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
					statusProp.setProperty("startDocumentIndex", String.valueOf(startDocumentIndex));
					statusProp.setProperty("endDocumentIndex", String.valueOf(endIndex));
					statusProp.setProperty("currentDocumentIndex", String.valueOf(currentDocumentIndex));
					statusProp.setProperty("noOfDocumentsVerified", String.valueOf(numberOfDocumentsVerified));
					statusProp.setProperty("StartDateTime", startDateTime);
					statusProp.setProperty("EndDateTime", endDateTime);
					statusProp.save(out, "");
					out.flush();
					out.close();
					out = null;
    			} finally {
    				if(out != null)
    				{
    					out.close();
    					out = null;
    				}
				}
			}
		} catch (Exception exce) {
			exce.printStackTrace();
			return 0;
		} finally {
			// Also closes the report writers and the FileWriters opened by the constructor, so
			// each instance writes its reports for one run only.
			try {
				if (insertPS != null) {
					insertPS.close();
					insertPS = null;
				}
				if (selectVerifyPS != null) {
					selectVerifyPS.close();
					selectVerifyPS = null;
				}if (updateVerifyPS != null) {
					updateVerifyPS.close();
					updateVerifyPS = null;
				}
				if (selectDocPS != null) {
					selectDocPS.close();
					selectDocPS = null;
				}
				if (out != null) {
					out.flush();
					out.close();
					out = null;
				}
				if (out1 != null) {
					out1.flush();
					out1.close();
					out1 = null;
				}
				if (fw1 != null) {
					fw1.close();
					fw1 = null;
				}
				if (fw != null) {
					fw.close();
					fw = null;
				}
				// The cached value statements belong to this connection, so they are closed and
				// the cache cleared before the connection closes.
				for (Iterator it = hashFieldLists.values().iterator(); it.hasNext();) {
					PreparedStatement cachedPS = (PreparedStatement) it.next();
					if (cachedPS != null) {
						cachedPS.close();
					}
				}
				hashFieldLists.clear();
				if (con != null) {
					con.close();
					con = null;
				}
				} catch (Exception exce) {
				exce.printStackTrace();
			}
		}
		return 1;
    }

    public String getDateTime() 
    {
    	// Only the date is used, so report and status file names change once per day.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		return dateFormat.format(date);
    }

    /**
     * Fills LabelLookup from the volume configuration file. If the file is missing or cannot be
     * opened or read, it prints a message and returns without adding entries.
     */
    public void readCFGFile(String cfgPath) 
    {
    	File cfgFile = new File(cfgPath);
    	FileInputStream cfginfofile = null;
    	if (!cfgFile.exists()) {
    		System.out.println("Volume.cfg does not exist :::::");
    	}
    	// The whole file is read into a single buffer of its current length.
    	int cfgsize = (int) (cfgFile.length());
    	if (cfgsize == 0) {
    		System.out.println("Volume.cfg length is zero :::::");
    	}
			try {
    		cfginfofile = new FileInputStream(cfgFile);
    		} catch (FileNotFoundException e) {
    			System.out.println("Volume.cfg not found :::::");
    			e.printStackTrace();
				return;
			}
    	byte[] cfgbuffer = new byte[cfgsize];
    	try {
    		cfginfofile.read(cfgbuffer, 0, cfgsize);
    		cfginfofile.close();
    	} catch (IOException e) {
    		System.out.println("Error while reading CFG file :::::");
			e.printStackTrace();
			return;
		}
    	String cfgdata = new String(cfgbuffer);
    	CFGFileReader cfgReader = new CFGFileReader(cfgdata);
    	// The VolumeCfg value holds the Label entries, and each Label holds its own LabelName and
    	// Path, so three readers are nested.
    	String volumes = cfgReader.getValueOf("VolumeCfg");
    	if (volumes == null) {
    		System.out.println("No label found in Volume.cfg file :::::");
    	}
    	CFGFileReader volumeReader = new CFGFileReader(volumes);
    	for (String file = volumeReader.getFirstValueOf("Label"); file != null; file = volumeReader.getNextValueOf("Label")) {
    		CFGFileReader labelReader = new CFGFileReader(file);
    		String label = labelReader.getValueOf("LabelName");
    		if (label == null) {
    			System.out.println("Error in reading LabelName tag in file :::::");
    		}
    		String path = labelReader.getValueOf("Path");
    		if (path == null) {
    			System.out.println("Error in reading Path tag in file :::::");
    		}
    		// The label is stored upper-cased and trimmed, so the lookup in startVerification,
    		// which normalizes the same way, matches regardless of case or surrounding spaces.
    		LabelLookup.put(label.toUpperCase().trim(), path);
    	}
    }
}
