/*
 * Stands in for the image server behind the image-server SDK (ISPack, Jdts, NSMS): volumes, blocks and
 * documents kept as files. The one storage class the stand-in SDK classes share. There is no network
 * server: the host and port given to SDK calls are accepted and not used.
 *
 * Store folder: the system property imageserver.root, else the Root line of ImageServer.ini in the working
 * folder (the file CImageServer.readIni reads), else the folder imagestore in the working folder.
 * Layout under it:
 *   <cabinet>/V<volume>.properties        a volume: Name, HomeSite, BlockSize (MB), NextDocIndex
 *   <cabinet>/<siteId>/                   a site (make a second folder for a replica site); the sites list
 *                                         gives this folder as the site's address and the id as its port
 *   <cabinet>/<siteId>/V<v>B<b>S<s>.PN    volume block b of volume v at site s (CPISGeneral.BuildImageFileName):
 *                                         its documents one after another, each the 5 bytes "ISDOC", a
 *                                         960-byte recovery record and the document's bytes
 *   <cabinet>/<siteId>/V<v>B<b>S<s>.PN.lock   the block's lock, one line "lockId userDbId lockType"
 * Recovery record, big-endian, zero-filled: int document index, int document size, short volume id,
 * byte 1 once the document is deleted (compaction drops deleted documents from the block).
 * A document is put in (at the volume's home site, the volume made on first use) with
 *   java -cp "target/classes:target/lib/*" ISPack.ImageStore <cabinet> <siteId> <volumeId> <file>
 * which prints the document's ISDoc values.
 */
package ISPack;

import ISPack.ISUtil.JPISException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageStore
{
	public static final int IO_ERROR = -1;
	public static final int NO_SERVER = -1007;
	public static final int CABINET_NOT_FOUND = -6001;
	public static final int INVALID_VALUE = 60001;
	public static final int SITE_NOT_FOUND = 60003;
	public static final int VOLUME_NOT_FOUND = 60004;
	public static final int OBJECT_LOCKED = 60010;
	public static final int NOT_LOCKED = 60011;
	public static final int DOCUMENT_NOT_FOUND = 60032;
	public static final int BLOCK_NOT_FOUND = 60034;
	public static final int HEADER_SIZE = 965;
	private static final int RECORD_SIZE = 960;

	/** A document as found in a volume block file. */
	public static class Document
	{
		public File block;
		public int blockId;
		public long offset;
		public int index;
		public int size;
		public short volume;
		public boolean deleted;
	}

	public static File root()
	{
		String path = System.getProperty("imageserver.root");
		if(path == null)
			path = CImageServer.readIni("Root");
		return new File(path == null ? "imagestore" : path);
	}

	public static File cabinet(String cabinet) throws JPISException
	{
		File folder = new File(root(), cabinet);
		if(!folder.isDirectory())
			throw new JPISException(CABINET_NOT_FOUND, "Cabinet " + cabinet + " not found in " + root().getAbsolutePath());
		return folder;
	}

	public static File site(String cabinet, short siteId) throws JPISException
	{
		return siteAt(new File(cabinet(cabinet), String.valueOf(siteId)).getPath());
	}

	/** The site folder an address names: the stand-in's site address is its folder. */
	public static File siteAt(String address) throws JPISException
	{
		if(address == null || !new File(address).isDirectory())
			throw new JPISException(SITE_NOT_FOUND, "Site " + address + " not found");
		return new File(address);
	}

	public static short siteId(File site)
	{
		return Short.parseShort(site.getName());
	}

	/** The site folders of a cabinet, by id. */
	public static TreeMap<Short, File> sites(String cabinet) throws JPISException
	{
		TreeMap<Short, File> sites = new TreeMap<Short, File>();
		for(File folder : cabinet(cabinet).listFiles())
			if(folder.isDirectory() && folder.getName().matches("\\d{1,4}"))
				sites.put(Short.valueOf(siteId(folder)), folder);
		return sites;
	}

	public static Properties volume(String cabinet, short volume) throws JPISException
	{
		File file = new File(cabinet(cabinet), "V" + volume + ".properties");
		if(!file.isFile())
			throw new JPISException(VOLUME_NOT_FOUND, "Volume " + volume + " not found in cabinet " + cabinet);
		Properties attributes = new Properties();
		try(FileInputStream in = new FileInputStream(file)){
			attributes.load(in);
		}catch(IOException e){
			throw new JPISException(IO_ERROR, e.toString());
		}
		return attributes;
	}

	public static File homeSite(String cabinet, short volume) throws JPISException
	{
		return site(cabinet, Short.parseShort(volume(cabinet, volume).getProperty("HomeSite")));
	}

	public static String blockName(short volume, int block, short site)
	{
		return "V" + volume + "B" + block + "S" + site + ".PN";
	}

	/** The block files of a volume at a site, by block id. */
	public static TreeMap<Integer, File> blocks(File site, short volume)
	{
		Pattern name = Pattern.compile("V" + volume + "B(\\d+)S" + site.getName() + "\\.PN");
		TreeMap<Integer, File> blocks = new TreeMap<Integer, File>();
		for(File file : site.listFiles()){
			Matcher matcher = name.matcher(file.getName());
			if(matcher.matches())
				blocks.put(Integer.valueOf(matcher.group(1)), file);
		}
		return blocks;
	}

	public static File block(File site, short volume, int block) throws JPISException
	{
		File file = new File(site, blockName(volume, block, siteId(site)));
		if(!file.isFile())
			throw new JPISException(BLOCK_NOT_FOUND, "Volume block " + file.getName() + " not found");
		return file;
	}

	/** The documents of a block file in the order they are kept, deleted ones included. */
	public static List<Document> documents(File block, int blockId) throws JPISException
	{
		List<Document> documents = new ArrayList<Document>();
		try(RandomAccessFile file = new RandomAccessFile(block, "r")){
			byte[] header = new byte[HEADER_SIZE];
			for(long offset = 0; offset < file.length(); ){
				file.seek(offset);
				file.readFully(header);
				if(!new String(header, 0, 5, "ISO8859_1").equals("ISDOC"))
					throw new JPISException(IO_ERROR, "Volume block " + block.getName() + " is damaged at " + offset);
				byte[] record = new byte[RECORD_SIZE];
				System.arraycopy(header, 5, record, 0, RECORD_SIZE);
				Document document = recoveryInfo(record);
				document.block = block;
				document.blockId = blockId;
				document.offset = offset;
				documents.add(document);
				offset += HEADER_SIZE + document.size;
			}
		}catch(IOException e){
			throw new JPISException(IO_ERROR, e.toString());
		}
		return documents;
	}

	public static Document recoveryInfo(byte[] record)
	{
		ByteBuffer buffer = ByteBuffer.wrap(record);
		Document document = new Document();
		document.index = buffer.getInt(0);
		document.size = buffer.getInt(4);
		document.volume = buffer.getShort(8);
		document.deleted = buffer.get(10) == 1;
		return document;
	}

	/** The live document of a volume at a site, or null. */
	public static Document lookup(File site, short volume, int index) throws JPISException
	{
		for(Map.Entry<Integer, File> block : blocks(site, volume).entrySet())
			for(Document document : documents(block.getValue(), block.getKey().intValue()))
				if(document.index == index && !document.deleted)
					return document;
		return null;
	}

	public static Document find(File site, short volume, int index) throws JPISException
	{
		Document document = lookup(site, volume, index);
		if(document == null)
			throw new JPISException(DOCUMENT_NOT_FOUND, "Document " + index + " of volume " + volume + " not found at site " + site.getName());
		return document;
	}

	public static void copy(Document document, OutputStream out) throws JPISException
	{
		try(RandomAccessFile file = new RandomAccessFile(document.block, "r")){
			file.seek(document.offset + HEADER_SIZE);
			byte[] buffer = new byte[65536];
			for(int left = document.size; left > 0; ){
				int read = Math.min(left, buffer.length);
				file.readFully(buffer, 0, read);
				out.write(buffer, 0, read);
				left -= read;
			}
		}catch(IOException e){
			throw new JPISException(IO_ERROR, e.toString());
		}
	}

	private static Document append(File block, int blockId, short volume, int index, byte[] data) throws JPISException
	{
		Document document = new Document();
		document.block = block;
		document.blockId = blockId;
		document.index = index;
		document.size = data.length;
		document.volume = volume;
		try(RandomAccessFile file = new RandomAccessFile(block, "rw")){
			document.offset = file.length();
			file.seek(document.offset);
			file.write("ISDOC".getBytes("ISO8859_1"));
			file.write(ByteBuffer.allocate(RECORD_SIZE).putInt(index).putInt(data.length).putShort(volume).array());
			file.write(data);
		}catch(IOException e){
			throw new JPISException(IO_ERROR, e.toString());
		}
		return document;
	}

	/** Adds a document to the last block of the volume at its home site, or a new block when that one is full. */
	public static synchronized Document store(String cabinet, short siteId, short volume, byte[] data) throws JPISException
	{
		File folder = new File(root(), cabinet);
		File volumeFile = new File(folder, "V" + volume + ".properties");
		Properties attributes = new Properties();
		if(volumeFile.isFile())
			attributes = volume(cabinet, volume);
		else{
			attributes.setProperty("Name", "Volume" + volume);
			attributes.setProperty("HomeSite", String.valueOf(siteId));
			attributes.setProperty("BlockSize", "100");
			attributes.setProperty("NextDocIndex", "1");
		}
		File site = new File(folder, attributes.getProperty("HomeSite"));
		site.mkdirs();
		TreeMap<Integer, File> blocks = blocks(site, volume);
		int blockId = blocks.isEmpty() ? 1 : blocks.lastKey().intValue();
		File block = new File(site, blockName(volume, blockId, siteId(site)));
		if(block.length() > 0 && block.length() + HEADER_SIZE + data.length > Long.parseLong(attributes.getProperty("BlockSize")) << 20)
			block = new File(site, blockName(volume, ++blockId, siteId(site)));
		checkUnlocked(block);
		int index = Integer.parseInt(attributes.getProperty("NextDocIndex"));
		attributes.setProperty("NextDocIndex", String.valueOf(index + 1));
		try(FileOutputStream out = new FileOutputStream(volumeFile)){
			attributes.store(out, "image-server volume");
		}catch(IOException e){
			throw new JPISException(IO_ERROR, e.toString());
		}
		return append(block, blockId, volume, index, data);
	}

	/** Marks a document deleted at every site that holds it; refused while one of its blocks is locked. */
	public static synchronized void delete(String cabinet, short volume, int index) throws JPISException
	{
		List<Document> copies = new ArrayList<Document>();
		for(File site : sites(cabinet).values()){
			Document document = lookup(site, volume, index);
			if(document != null){
				checkUnlocked(document.block);
				copies.add(document);
			}
		}
		if(copies.isEmpty())
			throw new JPISException(DOCUMENT_NOT_FOUND, "Document " + index + " of volume " + volume + " not found");
		for(Document document : copies){
			try(RandomAccessFile file = new RandomAccessFile(document.block, "rw")){
				file.seek(document.offset + 15);
				file.write(1);
			}catch(IOException e){
				throw new JPISException(IO_ERROR, e.toString());
			}
		}
	}

	/** Rewrites a block without its deleted documents. */
	public static synchronized void compact(File block) throws JPISException
	{
		File compacted = new File(block.getPath() + ".new");
		try(FileOutputStream out = new FileOutputStream(compacted); RandomAccessFile file = new RandomAccessFile(block, "r")){
			for(Document document : documents(block, 0)){
				if(document.deleted)
					continue;
				byte[] data = new byte[HEADER_SIZE + document.size];
				file.seek(document.offset);
				file.readFully(data);
				out.write(data);
			}
		}catch(IOException e){
			throw new JPISException(IO_ERROR, e.toString());
		}
		try{
			Files.move(compacted.toPath(), block.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}catch(IOException e){
			throw new JPISException(IO_ERROR, e.toString());
		}
	}

	/** The live documents of a home-site block that the same block at the replica site does not hold. */
	public static List<Document> unreplicated(File home, File replica, short volume, int blockId) throws JPISException
	{
		Set<Integer> held = new HashSet<Integer>();
		File copy = new File(replica, blockName(volume, blockId, siteId(replica)));
		if(copy.isFile())
			for(Document document : documents(copy, blockId))
				if(!document.deleted)
					held.add(Integer.valueOf(document.index));
		List<Document> missing = new ArrayList<Document>();
		for(Document document : documents(block(home, volume, blockId), blockId))
			if(!document.deleted && !held.contains(Integer.valueOf(document.index)))
				missing.add(document);
		return missing;
	}

	/** Copies a document from the home site into the same block at the replica site, once. */
	public static synchronized Document replicate(File home, File replica, short volume, int index) throws JPISException
	{
		Document document = find(home, volume, index);
		File block = block(replica, volume, document.blockId);
		for(Document copy : documents(block, document.blockId))
			if(copy.index == index && !copy.deleted)
				return copy;
		checkUnlocked(block);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		copy(document, data);
		return append(block, document.blockId, volume, index, data.toByteArray());
	}

	private static File lockFile(File block)
	{
		return new File(block.getPath() + ".lock");
	}

	/** The lock held on a block as {lockId, userDbId, lockType}, or null. */
	public static int[] heldLock(File block) throws JPISException
	{
		File lock = lockFile(block);
		if(!lock.isFile())
			return null;
		try{
			String[] fields = new String(Files.readAllBytes(lock.toPath()), "ISO8859_1").trim().split(" ");
			return new int[] {Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2])};
		}catch(IOException e){
			throw new JPISException(IO_ERROR, e.toString());
		}
	}

	public static void checkUnlocked(File block) throws JPISException
	{
		if(lockFile(block).exists())
			throw new JPISException(OBJECT_LOCKED, "Volume block " + block.getName() + " is locked");
	}

	/** Locks a block for a user; refused while it is locked. Gives the lock id. */
	public static synchronized int lock(File block, int userDbId, short lockType) throws JPISException
	{
		int lockId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
		try{
			if(!lockFile(block).createNewFile())
				throw new JPISException(OBJECT_LOCKED, "Volume block " + block.getName() + " is locked");
			Files.write(lockFile(block).toPath(), (lockId + " " + userDbId + " " + lockType).getBytes("ISO8859_1"));
		}catch(IOException e){
			throw new JPISException(IO_ERROR, e.toString());
		}
		return lockId;
	}

	/** Releases a block's lock; a lock id other than 0 must be the one held. */
	public static synchronized void unlock(File block, int lockId) throws JPISException
	{
		int[] lock = heldLock(block);
		if(lock == null)
			throw new JPISException(NOT_LOCKED, "Volume block " + block.getName() + " is not locked");
		if(lockId != 0 && lockId != lock[0])
			throw new JPISException(OBJECT_LOCKED, "Volume block " + block.getName() + " is locked by another lock");
		lockFile(block).delete();
	}

	public static void main(String[] args) throws Exception
	{
		if(args.length != 4){
			System.out.println("usage: ISPack.ImageStore <cabinet> <siteId> <volumeId> <file>");
			return;
		}
		Document document = store(args[0], Short.parseShort(args[1]), Short.parseShort(args[2]), Files.readAllBytes(new File(args[3]).toPath()));
		System.out.println("DocIndex=" + document.index + " VolumeId=" + document.volume + " SiteId=" + document.block.getParentFile().getName()
			+ " VolBlockId=" + document.blockId + " VolBlockOffset=" + document.offset + " DocSize=" + document.size
			+ " File=" + document.block.getAbsolutePath());
	}
}
