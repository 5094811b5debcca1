/*
 * Loads a colour-replacement map from a resource and rewrites the PLTE chunk of PNG bytes in
 * place. The constructor reads two length-prefixed int arrays, source colours and then target
 * colours, and pairs them by index. remap finds the first "PLTE" tag, copies the chunk data plus
 * its CRC, swaps the matching RGB triples, recomputes the CRC over the type and data, and writes
 * the result back to the same offset. Lookup keys always carry alpha 0xFF, so source entries match
 * only if they are stored with alpha 0xFF.
 */
package app.gfx;

import app.anim.AnimData;

import java.io.DataInputStream;
import java.util.Hashtable;

class PngPalette {

	private Hashtable palette =new Hashtable();

	PngPalette(String path){
		DataInputStream d=null;
		
		try{
			d=AnimData.openStream(path);
			int numOfSrcArgb=0;
			int[][]argbArr=new int[2][];
			int[]srcArgb;
			for(int j=0;j<argbArr.length;j++){
				numOfSrcArgb=d.readShort();
				argbArr[j]=new int[numOfSrcArgb];
				srcArgb=argbArr[j];
				for(int i=0;i<srcArgb.length;i++){
					srcArgb[i]=d.readInt();
				}
			}
			// If the second array is shorter, the index error is caught by the outer catch. Pairs
			// added before it remain in the map.
			for(int i=0;i<argbArr[0].length;i++){
				palette.put(new Integer(argbArr[0][i]), new Integer(argbArr[1][i]));
			}
		}catch(Exception e){
			// 读取失败时不建立颜色映射
		}finally{
			try{
				// d is still null when openStream throws; the NullPointerException is caught here.
				d.close();
			}catch(Exception e){
				
			}
		}
		
	}
	void clear(){
		if(palette!=null){
			palette.clear();
			// After clear the map is null, so remap must not be called again on this instance.
			palette=null;
		}
	}
	/**
	 * 对某个域文件(域文件可包含多帧图片)中的调色板(PLTE)按palette进行颜色替换，
	 * 并重新计算该chunk的校验。
	 * @param bytes 域文件的数据（所有域在域文件中是连续存储的）
	 */
	void remap(byte[]bytes) {
		/*从域文件中找到调色板chunk*/
		int index = 0;
		// index 0 means no tag was found. A PLTE chunk is always preceded by its 4-byte length, so
		// the tag cannot sit at offset 0.
		for (int i = 0; i < bytes.length - 8; i++) {
			if (bytes[i] == 'P' && bytes[i + 1] == 'L' && bytes[i + 2] == 'T'
					&& bytes[i + 3] == 'E') {
				index = i; // 找到调色板chunk的起始位置
				break;
			}
		}

		if (index == 0) return;
		byte[]sub=null;
		{
			// chunk长度字段，+4 为末尾校验
			int size = (((bytes[index - 4] & 0xff) << 24)
					| ((bytes[index - 3] & 0xff) << 16)
					| ((bytes[index - 2] & 0xff) << 8)
					| (bytes[index - 1] & 0xff)) + 4;
			// Example: 16 colours give a length field of 48, so size is 52. The bytes from index+4
			// to index+55 are copied: 48 data bytes, then the 4-byte CRC.
			sub=new byte[size];
			for(int i=0;i<size;i++){
				sub[i]=bytes[index+4+i];
			}
		}
		/*sub中为PLTE的数据部分，末尾4字节为校验。替换颜色后重新计算校验，
		 * 最后再用修改过后的sub去替换原本域文件中的PLTE数据*/
		replaceColors(sub);
		writeCrc(sub);
		restoreChunk(bytes, sub);
	}
	/**
	 * 重写调色板，针对其中的每个RGB值进行单独一一判断，如果是palette中的键，那么对该地址处的值进行替换。
	 * @param sub 已经获取的PLTE的字节值
	 */
	private void replaceColors(byte[]sub) {
		// The trailing 4 CRC bytes are excluded. Example: (52-4)/3 = 16 entries.
		int colorNum=(sub.length - 4) / 3;
		/*逐个遍历，将其中palette中相同key值的RGB替换成value中的值*/
		for (int i = 0; i < colorNum; i++) {
			// Example: the triple 10 20 30 (hex) gives the key 0xFF102030.
			int key = 0xFF << 24 | (sub[i * 3] & 0xFF) << 16
					| (sub[i * 3 + 1] & 0xFF) << 8
					| sub[i * 3 + 2] & 0xFF;
			Object ob;
			if ((ob = palette.get(new Integer(key))) != null) {
				int des_argb=((Integer) ob).intValue();
				// Only the low 24 bits of the target are written, so its alpha is dropped.
				sub[i * 3] =(byte)(des_argb>>16);
				sub[i * 3 + 1] =(byte)(des_argb>>8);
				sub[i * 3 + 2] =(byte)(des_argb);
			}
		}
	}


	private static long[]crc_table;
	private static void writeCrc(byte[] sub) {
		/* 为PLTE chunk(类型码+数据)重新计算CRC，写入sub末尾4字节。 */

		long c;
		int n, k;
		int len;

		byte[] buf; // 校验数据缓存
		int buf_offset; // 缓存读取的数据初始地址

		// The buffer is the 4 type bytes followed by the data. It has the same length as sub,
		// because the type bytes take the place of the CRC bytes.
		buf = new byte[sub.length];
		for (int i = 0; i < 4; i++) {
			buf[i] = (byte) "PLTE".charAt(i);
		}
		buf_offset = 4;
		len = sub.length - 4;
		for (int i = 0; i < len; i++) {
			buf[i + buf_offset] = sub[i];
		}
		/* Make the table for a fast CRC. */
		c = 0xffffffffL;

		// The table is static and built on first use. 0xEDB88320 is the reflected CRC-32
		// polynomial that PNG uses.
		if (crc_table == null) {//初始化，只做一次
			crc_table = new long[256];
			for (n = 0; n < 256; n++) {
				c = n;
				for (k = 0; k < 8; k++) {
					if ((c & 1) != 0)
						c = 0xedb88320L ^ (c >> 1);
					else
						c = c >> 1;
				}
				crc_table[n] = c;
			}

		}
		c = 0xffffffffL;
		for (n = 0; n < buf.length; n++) {
			// buf[n] is sign-extended, but the 0xff mask keeps only the low byte for the table
			// index.
			int index = (int) ((c ^ buf[n]) & 0xffL);
			c = crc_table[index] ^ (c >> 8);
		}

		// The final inversion completes CRC-32. The value is written big-endian into the last 4
		// bytes of sub, as PNG requires.
		int crc = (int) (c ^ 0xffffffffL);
		byte[] byte_buf = new byte[4];
		byte_buf[0] = (byte) (crc >>> 24);
		byte_buf[1] = (byte) (crc >> 16);
		byte_buf[2] = (byte) (crc >> 8);
		byte_buf[3] = (byte) (crc);
		for(int i=0;i<4;i++){
			sub[len+i]=byte_buf[i];
		}
		
		return;
	}

	private static void restoreChunk(byte[]bytes,byte[]sub){
		/*恢复PLTE数据*/
		int index = 0;//index为域文件中chunk的开始位置
		int len = bytes.length;
		// Scans for the same first PLTE tag that remap found, so sub is written back over the
		// chunk it was copied from.
		for (int i = 0; i < len; i++) {
			if (bytes[i] == 'P' && bytes[i + 1] == 'L' && bytes[i + 2] == 'T'
					&& bytes[i + 3] == 'E') {
				index = i; // 找到调色板chunk的起始位置
				break;
			}
		}
		if (index == 0) return;
		
		int size = (((bytes[index - 4] & 0xff) << 24)
				| ((bytes[index - 3] & 0xff) << 16)
				| ((bytes[index - 2] & 0xff) << 8)
				| (bytes[index - 1] & 0xff)) + 4;
		/*使用全新的chunk完全替换原域文件中的PLTE*/
		for (int j = 0; j < size; j++) {
			bytes[index + 4 + j] =  sub[j];
		}	
	}
}
