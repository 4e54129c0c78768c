/*
 * Loads cabinet records from a plain-text "cabinets" file into a shared in-memory list when the
 * class is loaded, and reads and rewrites an XML-style settings file "thm.ini" in the working
 * directory. readIni parses thm.ini into iniXml. loadIni flattens selected fields of iniXml into
 * the iniValues table that getIniValue and getValue consult. The synchronized mutators reread the
 * file, rebuild every section as text from the section builders or from caller-supplied XML, and
 * overwrite the file through setIni. addCabinet and removeCabinet keep the cabinets file and the
 * in-memory list in step, changing the file first.
 */
package com.garlevel.thumbnailmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EWUtility
{
  /**
   * CabinetInfo entries parsed by the static initializer and added by addCabinet; removeCabinet
   * deletes matching ones, and getCabinets enumerates this same Vector.
   */
  private static Vector cabinets = new Vector();

  /**
   * Used only by the static initializer; removeCabinet declares its own local reader of the same
   * name.
   */
  private static BufferedReader cabinetReader;

  private static File iniFile;

  /**
   * Relative path, so it resolves against the process working directory; addCabinet and
   * removeCabinet write back to this same file.
   */
  private static File cabinetFile;

  /**
   * Keys have the form "[SECTION].key" with a lowercase key, except that the NOTIFICATION SINK
   * section is stored under the prefix "[NS]"; filled only by loadIni.
   */
  private static Hashtable iniValues = new Hashtable();

  /**
   * Parsed thm.ini, replaced on each successful readIni and left as it was when a read fails;
   * every section builder below reads from it.
   */
  public static EWXmlResponse iniXml;

  public static String strSync = "Synchronized";

  /**
   * Used as the line break in every line written to both thm.ini and the cabinets file.
   */
  public static final String lSeparator = System.getProperty("line.separator");

  /**
   * Parses each line holding an '@' into a CabinetInfo and skips lines without one; for example
   * "c1@h:42" gives new CabinetInfo("h", 42, "c1").
   */
  static
  {
    try
    {
      cabinetFile = new File("cabinets");
      cabinetReader = new BufferedReader(new InputStreamReader(new FileInputStream(cabinetFile)));
      String strRecord = cabinetReader.readLine();

      while (strRecord != null)
      {
        int index1 = strRecord.indexOf("@");

        if (index1 != -1)
        {
          // The ':' is searched for only after the '@', so a ':' inside the text before the '@'
          // does not split the record.
          int index2 = strRecord.indexOf(":", index1);
          cabinets.addElement(new CabinetInfo(strRecord.substring(index1 + 1, index2), Integer.parseInt(strRecord.substring(index2 + 1)), strRecord.substring(0, index1)));
        }
        strRecord = cabinetReader.readLine();
      }
    }
    catch (IOException e)
    {
      // On an IOException, such as a missing cabinets file, the list keeps whatever records were
      // parsed before the failure, possibly none.
      try
      {
        if (cabinetReader != null)
        {
          cabinetReader.close();
        }
      }
      catch (IOException ie)
      {}
    }
    catch (NumberFormatException ne)
    {
      // A non-numeric value after the ':' stops parsing at that record, while earlier records stay
      // in the list.
      try
      {
        if (cabinetReader != null)
        {
          cabinetReader.close();
        }
      }
      catch (IOException ie)
      {}
    }
    finally
    {
      // Closing an already closed BufferedReader has no effect, so the repeated close after the
      // catch blocks does no harm.
      try
      {
        if (cabinetReader != null)
        {
          cabinetReader.close();
        }
      }
      catch (IOException ie)
      {}
    }
  }

  /**
   * Returns 0 after thm.ini has been read and parsed, and -1 if reading fails. The file is decoded
   * as ISO-8859-1, and its lines are joined with the platform separator before parsing.
   */
  private static int readIni()
  {
    String buffer = new String();
    String line = null;
    int value = 0;

    BufferedReader d = null;

    try
    {
      iniFile = new File("thm.ini");
      d = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile), "8859_1"));

      while ((line = d.readLine()) != null)
      {
        // Rebuilding the text line by line turns every line ending into lSeparator, whatever the
        // file used.
        buffer = buffer + line + lSeparator;
      }
      iniXml = new EWXmlResponse(buffer);
    }
    catch (IOException e)
    {
      value = -1;
    }
    finally
    {
      try
      {
        if (d != null)
        {
          d.close();
        }
      }
      catch (IOException e)
      {
        System.out.println("Error readinfg file");
      }
    }
    return value;
  }

  /**
   * Rereads thm.ini and copies each field into iniValues; the status from readIni is discarded, so
   * the values come from whatever iniXml holds afterwards.
   */
  public static void loadIni()
  {
    try
    {
      readIni();
    }
    catch (Exception e)
    {}

    // Flags such as enabled and generatelog are lowercased here, while numbers, times and host
    // names are only trimmed.
    iniValues.put("[UI].debug", iniXml.getVal("UI", "debug").trim());
    iniValues.put("[UI].enabled", iniXml.getVal("UI", "enabled").toLowerCase().trim());
    iniValues.put("[UI].batchsize", iniXml.getVal("UI", "batchsize").trim());
    iniValues.put("[NS].enabled", iniXml.getVal("NOTIFICATION SINK", "enabled").toLowerCase().trim());
    iniValues.put("[NS].generatelog", iniXml.getVal("NOTIFICATION SINK", "generatelog").toLowerCase().trim());
    iniValues.put("[NS].maxpages", iniXml.getVal("NOTIFICATION SINK", "maxpages").trim());
    iniValues.put("[SCHEDULER].encrypt", iniXml.getVal("SCHEDULER", "encrypt").toLowerCase().trim());
    iniValues.put("[SCHEDULER].enabled", iniXml.getVal("SCHEDULER", "enabled").toLowerCase().trim());
    iniValues.put("[SCHEDULER].generatelog", iniXml.getVal("SCHEDULER", "generatelog").toLowerCase().trim());
    iniValues.put("[SCHEDULER].sleeptime", iniXml.getVal("SCHEDULER", "sleeptime").trim());
    iniValues.put("[SCHEDULER].waittime", iniXml.getVal("SCHEDULER", "waittime").trim());
    iniValues.put("[SCHEDULER].maxthreadcount", iniXml.getVal("SCHEDULER", "maxthreadcount").trim());
    iniValues.put("[SCHEDULER].noofpages", iniXml.getVal("SCHEDULER", "noofpages").trim());
    iniValues.put("[SCHEDULER].starttime", iniXml.getVal("SCHEDULER", "starttime").trim());
    iniValues.put("[SCHEDULER].endtime", iniXml.getVal("SCHEDULER", "endtime").trim());
    iniValues.put("[GENERAL].thumbnailservicehost", iniXml.getVal("GENERAL", "thumbnailservicehost").trim());
    iniValues.put("[GENERAL].thumbnailserviceport", iniXml.getVal("GENERAL", "thumbnailserviceport").trim());
    iniValues.put("[GENERAL].documenttype", iniXml.getVal("GENERAL", "documenttype").trim());
    iniValues.put("[GENERAL].serverport", iniXml.getVal("GENERAL", "serverport").trim());
    iniValues.put("[GENERAL].maxconnections", iniXml.getVal("GENERAL", "maxconnections").trim());

	// The tags EnableLogger and LogConfiguration are mixed case in the file but stored under
	// lowercase keys so that getIniValue can match them.
	iniValues.put("[GENERAL].enablelogger", iniXml.getVal("GENERAL", "EnableLogger").trim());
	iniValues.put("[GENERAL].logconfiguration", iniXml.getVal("GENERAL", "LogConfiguration").trim());
	iniValues.put("[GENERAL].j2ee", iniXml.getVal("GENERAL", "j2ee").trim());
  }

  /**
   * Category must include the brackets. For example ("[SCHEDULER]", "SleepTime") looks up
   * "[SCHEDULER].sleeptime". The key is lowercased but the category is not, so "[scheduler]" finds
   * nothing, and an unknown key returns null from the Hashtable.
   */
  public static String getIniValue(String category, String key)
  {
    // "[NOTIFICATION SINK]", in any letter case, is mapped to the short "[NS]" prefix that loadIni
    // uses.
    if (category.equalsIgnoreCase("[NOTIFICATION SINK]"))
    {
      return (String) iniValues.get("[NS]." + key.toLowerCase());
    }
    return (String) iniValues.get(category + "." + key.toLowerCase());
  }

  /**
   * Appends strLog to log/<fileName> as ISO-8859-1 bytes without adding a line break, so the
   * caller supplies any separator. Any IOException, including a missing log directory, is ignored.
   */
  public static void generateLog(String fileName, String strLog)
  {
    RandomAccessFile dFile = null;
    try
    {
      File file = new File("log" + File.separator + fileName);
      dFile = new RandomAccessFile(file, "rw");
      // Opening with "rw" creates the file if needed; seeking to its length makes each write an
      // append.
      dFile.seek(dFile.length());
      dFile.write(strLog.getBytes("8859_1"));
    }
    catch (IOException e)
    {}
    finally
    {
      try
      {
        if (dFile != null)
        {
          dFile.close();
        }
      }
      catch (IOException ie)
      {}
    }
  }

  /**
   * The enumeration is backed by the shared Vector, so cabinets added or removed later can show up
   * in it.
   */
  public static Enumeration getCabinets()
  {
    return cabinets.elements();
  }

  /**
   * The record is written to the file before the list is updated, so a failed write leaves the
   * list unchanged and is rethrown as a RuntimeException.
   */
  public static void addCabinet(CabinetInfo cabinet)
  {
    String strCabinet = cabinet.getCabinetInfoString();
    RandomAccessFile dFile = null;
    try
    {
      dFile = new RandomAccessFile(cabinetFile, "rw");
      dFile.seek(dFile.length());
      // writeBytes keeps only the low byte of each char of the record.
      dFile.writeBytes(strCabinet + lSeparator);
      cabinets.addElement(cabinet);
    }
    catch (IOException e)
    {
      throw new RuntimeException("Unable to write cabinets file: " + e.getMessage());
    }
    finally
    {
      try
      {
        if (dFile != null)
        {
          dFile.close();
        }
      }
      catch (IOException ie)
      {}
    }
  }

  /**
   * Rewrites the cabinets file without every line that equals the cabinet's info string exactly,
   * then removes every matching entry from the list, so duplicates go too.
   */
  public static void removeCabinet(CabinetInfo cabinet)
  {
    String strCabinet = cabinet.getCabinetInfoString();
    BufferedReader cabinetReader = null;
    String str = null;
    StringBuffer temp = new StringBuffer();
    try
    {
      cabinetReader = new BufferedReader(new InputStreamReader(new FileInputStream(cabinetFile)));
      String strRecord = cabinetReader.readLine();
      while (strRecord != null)
      {
        if (!strRecord.equals(strCabinet))
        {
          temp.append(strRecord + lSeparator);
        }
        strRecord = cabinetReader.readLine();
      }
      // The reader is closed before the FileOutputStream truncates the same file for rewriting.
      cabinetReader.close();
      PrintWriter out = new PrintWriter(new FileOutputStream(cabinetFile));
      out.print(temp);
      out.close();
      // Iterating from the end lets removeElementAt shift only the elements already checked, so no
      // match is skipped.
      for (int i = cabinets.size() - 1; i >= 0; i--)
      {
        if (((CabinetInfo) cabinets.elementAt(i)).getCabinetInfoString().equals(strCabinet))
        {
          cabinets.removeElementAt(i);
        }
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException("Unable to update cabinets file: " + e.getMessage());
    }
    finally
    {
      try
      {
        if (cabinetReader != null)
        {
          cabinetReader.close();
        }
      }
      catch (IOException ie)
      {}
    }
  }

  /**
   * Rereads thm.ini on each call and returns its XML text, or null when the read fails.
   */
  public static synchronized String getProperties()
  {
    int value = readIni();
    String iniXmlString = null;
    if (value == 0)
    {
      iniXmlString = iniXml.getXmlString();
    }
    return iniXmlString;
  }

  /**
   * Returns -1 if thm.ini cannot be read, if the input lacks cabinetname, jtsip or jtsport, or if
   * no stored cabinet matches all three; otherwise it rewrites thm.ini without the match and
   * returns 0.
   */
  public static synchronized int removeCabinetFromScheduler(String input)
  {
    int read = readIni();
    if (read == -1)
    {
      return read;
    }

    EWXmlResponse cabinet = new EWXmlResponse(input);
    int value = 0;
    String cabinetsXml = "";
    String xml = null;
    String name = cabinet.getVal("cabinetname");
    // Once value becomes 1 it stays 1 through the next two checks, so an error flag raised by any
    // of the three lookups leads to the -1 return.
    if (value != 0 || cabinet.error)
    {
      value = 1;
    }
    else
    {
      value = 0;
    }
    String ip = cabinet.getVal("jtsip");
    if (value != 0 || cabinet.error)
    {
      value = 1;
    }
    else
    {
      value = 0;
    }
    String port = cabinet.getVal("jtsport");
    if (value != 0 || cabinet.error)
    {
      value = 1;
    }
    else
    {
      value = 0;
    }
    if (value != 0)
    {
      return -1;
    }

    // The same value variable now records whether at least one stored cabinet matched;
    // reInitialize starts the walk and skip advances to the next entry.
    EWXmlList xmlList = iniXml.createList("cabinets", "cabinet");
    xmlList.reInitialize();

    while (xmlList.hasMoreElements())
    {
      String xmlCabinetName = xmlList.getVal("cabinetname");
      String xmlIp = xmlList.getVal("jtsip");
      String xmlPort = xmlList.getVal("jtsport");
      String xmlUser = xmlList.getVal("user");
      String xmlPassword = xmlList.getVal("password");
      String xmlPriority = xmlList.getVal("priority");
      String xmlEncoding = xmlList.getVal("encoding");

      // Matching ignores letter case on name, address and port; each match is dropped, so several
      // equal entries are all removed.
      if (xmlCabinetName.equalsIgnoreCase(name) && xmlIp.equalsIgnoreCase(ip) && xmlPort.equalsIgnoreCase(port))
      {
        value = 1; // removing the selected cabinet
      }
      else
      // keeping the rest of the cabinets as they are
      {
        xml = cabinetsXml + "<cabinet>" + lSeparator;
        xml = xml + "<cabinetname>" + xmlCabinetName + "</cabinetname>" + lSeparator;
        xml = xml + "<jtsip>" + xmlIp + "</jtsip>" + lSeparator;
        xml = xml + "<jtsport>" + xmlPort + "</jtsport>" + lSeparator;
        xml = xml + "<user>" + xmlUser + "</user>" + lSeparator;
        xml = xml + "<password>" + xmlPassword + "</password>" + lSeparator;
        xml = xml + "<priority>" + xmlPriority + "</priority>" + lSeparator;
        xml = xml + "<encoding>" + xmlEncoding + "</encoding>" + lSeparator;
        cabinetsXml = xml + "</cabinet>" + lSeparator;
      }
      xmlList.skip();
    }

    if (value != 0)
    {
      // The whole file is regenerated: the UI, NOTIFICATION SINK and GENERAL sections and the
      // scheduler properties come from the current iniXml, followed by the cabinets that were
      // kept.
      xml = getUIXml();
      xml += getNSXml();
      xml += getGeneralXml();
      xml += "<SCHEDULER>" + lSeparator;
      xml += getSchedulerPropertyXml();

      xml += "<cabinets>" + lSeparator;
      xml += cabinetsXml;
      xml += "</cabinets>" + lSeparator;
      xml += "</SCHEDULER>" + lSeparator;
      setIni(xml);
      // Returns the readIni status, which is 0 at this point; the status from setIni is not passed
      // on.
      value = read;
    }
    else
    // cabinet not found
    {
      value = -1;
    }
    return value;

  }

  /**
   * Validates the input the same way as removeCabinetFromScheduler and returns -1 on a read
   * failure or a missing name, address or port. It does not check for an equal existing cabinet,
   * so repeated calls append duplicates.
   */
  public static synchronized int addCabinetToScheduler(String input)
  {
    int value = readIni();
    if (value == -1)
    {
      return value;
    }
    EWXmlResponse cabinet = new EWXmlResponse(input);

    value = 0;
    String name = cabinet.getVal("cabinetname");
    if (value != 0 || cabinet.error)
    {
      value = 1;
    }
    else
    {
      value = 0;
    }
    String ip = cabinet.getVal("jtsip");
    if (value != 0 || cabinet.error)
    {
      value = 1;
    }
    else
    {
      value = 0;
    }
    String port = cabinet.getVal("jtsport");
    if (value != 0 || cabinet.error)
    {
      value = 1;
    }
    else
    {
      value = 0;
    }

    if (value != 0)
    {
      return -1;
    }
    String xml = getUIXml();
    xml += getNSXml();
    xml += getGeneralXml();
    xml += "<SCHEDULER>" + lSeparator;
    xml += getSchedulerPropertyXml();

    xml += "<cabinets>" + lSeparator;
    // The existing cabinets content is copied as raw text and the new cabinet entry is placed
    // after it.
    xml += iniXml.getVal("scheduler", "cabinets") + lSeparator;
    xml += "<cabinet>" + lSeparator;
    xml += "<cabinetname>" + name + "</cabinetname>" + lSeparator;
    xml += "<jtsip>" + ip + "</jtsip>" + lSeparator;
    xml += "<jtsport>" + port + "</jtsport>" + lSeparator;
    xml += "<user>" + cabinet.getVal("user") + "</user>" + lSeparator;
    xml += "<password>" + cabinet.getVal("password") + "</password>" + lSeparator;
    xml += "<priority>" + cabinet.getVal("priority") + "</priority>" + lSeparator;
    xml += "<encoding>" + cabinet.getVal("encoding") + "</encoding>" + lSeparator;
    xml += "</cabinet>" + lSeparator;
    xml += "</cabinets>" + lSeparator;
    xml += "</SCHEDULER>" + lSeparator;
    return setIni(xml);
  }

  /**
   * Overwrites thm.ini with data and returns 0 or -1. It does not update iniXml or iniValues: the
   * next readIni picks up the new file, and iniValues changes only when loadIni runs.
   */
  private static synchronized int setIni(String data)
  {
    EWXmlResponse response = new EWXmlResponse(data);
    int value = 0;
    String infoString = "";
    try
    {
      File file = new File("thm.ini");
      PrintWriter writer = new PrintWriter(new FileOutputStream(file));
      writer.print(data);
      writer.close();
      // PrintWriter does not throw on write errors, so checkError is the only sign of a failed
      // write; the catch covers only the file failing to open.
      if (writer.checkError())
      {
        value = -1;
      }
      else
      {
        value = 0;
      }
    }
    catch (IOException e)
    {
      value = -1;
    }
    return value;
  }

  /**
   * For each section, a literal opening tag such as "<UI>" in data means that section is rebuilt
   * from data, and otherwise it is copied from the current file. Cabinets are always copied from
   * the file. The result is the setIni status.
   */
  public static synchronized int setProperties(String data)
  {
    readIni();
    EWXmlResponse mainXml = new EWXmlResponse(data);
    String xml = "";
    if (data.indexOf("<UI>") == -1)
    {
      xml += getUIXml();
    }
    else
    {
      xml += "<UI>" + lSeparator;
      // getValue falls back to iniValues for a field missing from data. For example, data
      // "<UI><debug>1</debug></UI>" keeps enabled and batchsize as they were at the last loadIni.
      xml += "<enabled>" + getValue(mainXml, "UI", "enabled") + "</enabled>" + lSeparator;
      xml += "<debug>" + getValue(mainXml, "UI", "debug") + "</debug>" + lSeparator;
      xml += "<batchsize>" + getValue(mainXml, "UI", "batchsize") + "</batchsize>" + lSeparator;
      xml += "</UI>" + lSeparator;
    }

    if (data.indexOf("<NOTIFICATION SINK>") == -1)
    {
      xml += getNSXml();
    }
    else
    {
      xml += "<NOTIFICATION SINK>" + lSeparator;
      xml += "<enabled>" + getValue(mainXml, "NOTIFICATION SINK", "enabled") + "</enabled>" + lSeparator;
      xml += "<maxpages>" + getValue(mainXml, "NOTIFICATION SINK", "maxpages") + "</maxpages>" + lSeparator;
      xml += "<generatelog>" + getValue(mainXml, "NOTIFICATION SINK", "generatelog") + "</generatelog>" + lSeparator;
      xml += "</NOTIFICATION SINK>" + lSeparator;
    }

    if (data.indexOf("<GENERAL>") == -1)
    {
      xml += getGeneralXml();
    }
    else
    {
      xml += "<GENERAL>" + lSeparator;
      xml += "<documenttype>" + getValue(mainXml, "GENERAL", "documenttype") + "</documenttype>" + lSeparator;
      xml += "<thumbnailservicehost>" + getValue(mainXml, "GENERAL", "thumbnailservicehost") + "</thumbnailservicehost>" + lSeparator;
      xml += "<thumbnailserviceport>" + getValue(mainXml, "GENERAL", "thumbnailserviceport") + "</thumbnailserviceport>" + lSeparator;
      xml += "<serverport>" + getValue(mainXml, "GENERAL", "serverport") + "</serverport>" + lSeparator;
      xml += "<maxconnections>" + getValue(mainXml, "GENERAL", "maxconnections") + "</maxconnections>" + lSeparator;
      xml += "<EnableLogger>" + getValue(mainXml, "GENERAL", "EnableLogger") + "</EnableLogger>" + lSeparator;
      xml += "<LogConfiguration>" + getValue(mainXml, "GENERAL", "LogConfiguration") + "</LogConfiguration>" + lSeparator;
      xml += "<j2ee>" + getValue(mainXml, "GENERAL", "j2ee") + "</j2ee>" + lSeparator;
      xml += "</GENERAL>" + lSeparator;
    }

    // The SCHEDULER opening tag is written in both branches because the cabinets block that
    // follows must sit inside it.
    xml += "<SCHEDULER>" + lSeparator;
    if (data.indexOf("<SCHEDULER>") == -1)
    {
      xml += getSchedulerPropertyXml();
    }
    else
    {
      xml += "<enabled>" + getValue(mainXml, "SCHEDULER", "enabled") + "</enabled>" + lSeparator;
      xml += "<generatelog>" + getValue(mainXml, "SCHEDULER", "generatelog") + "</generatelog>" + lSeparator;
      xml += "<sleeptime>" + getValue(mainXml, "SCHEDULER", "sleeptime") + "</sleeptime>" + lSeparator;
      xml += "<waittime>" + getValue(mainXml, "SCHEDULER", "waittime") + "</waittime>" + lSeparator;
      xml += "<maxthreadcount>" + getValue(mainXml, "SCHEDULER", "maxthreadcount") + "</maxthreadcount>" + lSeparator;
      xml += "<noofpages>" + getValue(mainXml, "SCHEDULER", "noofpages") + "</noofpages>" + lSeparator;
      xml += "<encrypt>" + getValue(mainXml, "SCHEDULER", "encrypt") + "</encrypt>" + lSeparator;
      xml += "<starttime>" + getValue(mainXml, "SCHEDULER", "starttime") + "</starttime>" + lSeparator;
      xml += "<endtime>" + getValue(mainXml, "SCHEDULER", "endtime") + "</endtime>" + lSeparator;
    }

    xml += "<cabinets>" + lSeparator;
    xml += iniXml.getVal("scheduler", "cabinets") + lSeparator;
    xml += "</cabinets>" + lSeparator;
    xml += "</SCHEDULER>" + lSeparator;
    return setIni(xml);
  }

  /**
   * Copies the UI section from iniXml with the same lowercasing and trimming that loadIni applies.
   */
  private static String getUIXml()
  {
    String xml = "<UI>" + lSeparator;
    xml += "<enabled>" + iniXml.getVal("UI", "enabled").toLowerCase().trim() + "</enabled>" + lSeparator;
    xml += "<debug>" + iniXml.getVal("UI", "debug").trim() + "</debug>" + lSeparator;
    xml += "<batchsize>" + iniXml.getVal("UI", "batchsize").trim() + "</batchsize>" + lSeparator;
    xml += "</UI>" + lSeparator;
    return xml;
  }

  private static String getNSXml()
  {
    String xml = "<NOTIFICATION SINK>" + lSeparator;
    xml += "<enabled>" + iniXml.getVal("NOTIFICATION SINK", "enabled").toLowerCase().trim() + "</enabled>" + lSeparator;
    xml += "<maxpages>" + iniXml.getVal("NOTIFICATION SINK", "maxpages").trim() + "</maxpages>" + lSeparator;
    xml += "<generatelog>" + iniXml.getVal("NOTIFICATION SINK", "generatelog").toLowerCase().trim() + "</generatelog>" + lSeparator;
    xml += "</NOTIFICATION SINK>" + lSeparator;
    return xml;
  }

  /**
   * Builds the full SCHEDULER section with the stored cabinets, in the same layout that the
   * mutators assemble inline.
   */
  private static String getSchedulerXml()
  {
    String xml = "<SCHEDULER>" + lSeparator;
    xml += getSchedulerPropertyXml();
    xml += "<cabinets>" + lSeparator;
    xml += iniXml.getVal("scheduler", "cabinets") + lSeparator;
    xml += "</cabinets>" + lSeparator;
    xml += "</SCHEDULER>" + lSeparator;
    return xml;
  }

  /**
   * Writes no enclosing SCHEDULER tag, so callers can append the cabinets block before closing the
   * section. encrypt is only trimmed here, while loadIni also lowercases it.
   */
  private static String getSchedulerPropertyXml()
  {
    String xml = "<enabled>" + iniXml.getVal("SCHEDULER", "enabled").toLowerCase().trim() + "</enabled>" + lSeparator;
    xml += "<generatelog>" + iniXml.getVal("SCHEDULER", "generatelog").toLowerCase().trim() + "</generatelog>" + lSeparator;
    xml += "<sleeptime>" + iniXml.getVal("SCHEDULER", "sleeptime").trim() + "</sleeptime>" + lSeparator;
    xml += "<waittime>" + iniXml.getVal("SCHEDULER", "waittime").trim() + "</waittime>" + lSeparator;
    xml += "<maxthreadcount>" + iniXml.getVal("SCHEDULER", "maxthreadcount").trim() + "</maxthreadcount>" + lSeparator;
    xml += "<noofpages>" + iniXml.getVal("SCHEDULER", "noofpages").trim() + "</noofpages>" + lSeparator;
    xml += "<encrypt>" + iniXml.getVal("SCHEDULER", "encrypt").trim() + "</encrypt>" + lSeparator;
    xml += "<starttime>" + iniXml.getVal("SCHEDULER", "starttime").trim() + "</starttime>" + lSeparator;
    xml += "<endtime>" + iniXml.getVal("SCHEDULER", "endtime").trim() + "</endtime>" + lSeparator;
    return xml;
  }

  private static String getGeneralXml()
  {
    String xml = "<GENERAL>" + lSeparator;
    xml += "<documenttype>" + iniXml.getVal("GENERAL", "documenttype").trim() + "</documenttype>" + lSeparator;
    xml += "<thumbnailservicehost>" + iniXml.getVal("GENERAL", "thumbnailservicehost").trim() + "</thumbnailservicehost>" + lSeparator;
    xml += "<thumbnailserviceport>" + iniXml.getVal("GENERAL", "thumbnailserviceport").trim() + "</thumbnailserviceport>" + lSeparator;
    xml += "<serverport>" + iniXml.getVal("GENERAL", "serverport").trim() + "</serverport>" + lSeparator;
    xml += "<maxconnections>" + iniXml.getVal("GENERAL", "maxconnections").trim() + "</maxconnections>" + lSeparator;
    xml += "<EnableLogger>" + iniXml.getVal("GENERAL", "EnableLogger").trim() + "</EnableLogger>" + lSeparator;
    xml += "<LogConfiguration>" + iniXml.getVal("GENERAL", "LogConfiguration").trim() + "</LogConfiguration>" + lSeparator;
    xml += "<j2ee>" + iniXml.getVal("GENERAL", "j2ee").trim() + "</j2ee>" + lSeparator;
    xml += "</GENERAL>" + lSeparator;
    return xml;
  }

  /**
   * Reads parent/child from tokens, or from the cached ini values if that lookup sets the error
   * flag. For example ("NOTIFICATION SINK", "maxpages") falls back to getIniValue("[NOTIFICATION
   * SINK]", "maxpages"), which reads the "[NS].maxpages" entry.
   */
  private static String getValue(EWXmlResponse tokens, String parent, String child)
  {
    String xmlValue = tokens.getVal(parent, child);
    if (tokens.error)
    {
      xmlValue = getIniValue("[" + parent + "]", child);
    }
    return xmlValue;
  }
}
