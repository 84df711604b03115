/*
 * Encrypts a byte array with the TEA block cipher under a 16-byte key, chaining 8-byte blocks.
 * encrypt lays out a header byte, random padding, two random bytes, the input and seven zero
 * bytes, and each full block goes through flushBlock, which XORs it with the previous ciphertext,
 * enciphers it and XORs the result with the previous chained block. Instance fields hold this
 * chaining state, and encrypt resets them on entry.
 */
package com.tencent.mbox;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

// TEA 算法

public final class TeaCipher {

	// 从第index个字节开始, 将bytes中的4个字节组合为一个int, 并转换为无符号数
	private static long readWord(byte[] bytes, int index, int count) {
		// Reads four bytes big-endian into the low 32 bits of a long, so the word comes out
		// unsigned.
		long ret = 0;
		int end = index + 4;
		for (int i = index; i < end; ++i)
			ret = (ret << 8) | (bytes[i] & 0xff);
		return ((ret >>> 32) & 0xffffffff) | (ret & 0xffffffffL);
	}

	private boolean first = true;
	private Random random;
	private byte[] iv;
	private byte[] key;
	private byte[] out;
	private byte[] block;
	private int pos;
	private int outPos;
	private int ivPos;
	private int counter;

	public TeaCipher() {
		this.random = new Random();
	}

	// 加密函数
	public final byte[] encrypt(byte[] inputBuff, byte[] keyBuff) {
		int inputLength = inputBuff.length;
		this.block = new byte[8];
		this.iv = new byte[8];
		this.pos = 1;
		this.counter = 0;
		ivPos = 0;
		outPos = 0;
		key = keyBuff;
		first = true;
		// 填充长度, 使总长度为8的倍数
		pos = (inputLength + 10) % 8;
		// For example, 5 input bytes give (5+10)%8 = 7, so 1 pad byte and a 16-byte output, while
		// 6 input bytes give 0 pad bytes.
		if (pos != 0) {
			pos = 8 - pos;
		}
		out = new byte[inputLength + pos + 10];
		// 首字节低3位记录填充长度
		block[0] = (byte) ((random.nextInt() & 0xf8) | pos);
		for (int i = 1; i <= pos; i++) {
			block[i] = (byte) random.nextInt();
		}
		pos++;
		for (int i = 0; i < 8; i++) {
			iv[i] = 0;
		}
		// Two random bytes follow the padding, and since flushBlock resets pos to 0, filling
		// carries on into the next block.
		counter = 1;
		while (counter <= 2) {
			if (pos < 8) {
				block[pos++] = (byte) random.nextInt();
				counter++;
			}
			if (pos == 8) {
				flushBlock();
			}
		}
		int index = 0;
		while (inputLength > 0) {
			if (pos < 8) {
				block[pos++] = inputBuff[index++];
				inputLength--;
			}
			if (pos == 8) {
				flushBlock();
			}
		}
		counter = 1;
		while (counter <= 7) {
			if (pos < 8) {
				block[pos++] = 0;
				counter++;
			}
			if (pos == 8) {
				flushBlock();
			}
		}
		return out;
	}

	// 加密,使用TEA加密算法
	private byte[] encipherBlock(byte[] bytes) {
		try {
			int numberOfFoldRounds = 16;
			long y = readWord(bytes, 0, 4);
			long z = readWord(bytes, 4, 4);
			long a = readWord(key, 0, 4);
			long b = readWord(key, 4, 4);
			long c = readWord(key, 8, 4);
			long d = readWord(key, 12, 4);
			long sum = 0;
			// This is the standard TEA delta; sums and halves are masked to 32 bits, and >> on
			// these non-negative longs acts as an unsigned shift.
			long delta = 2654435769L;
			while ((numberOfFoldRounds--) > 0) {
				sum = (sum + delta) & 0xffffffffL;
				long t1 = ((z << 4) + a) ^ (z + sum);
				long t2 = (z >> 5) + b;
				y = (y + (t1 ^ t2)) & 0xffffffffL;
				t1 = ((y << 4) + c) ^ (y + sum);
				t2 = (y >> 5) + d;
				z = (z + (t1 ^ t2)) & 0xffffffffL;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt((int) y);
			dos.writeInt((int) z);
			dos.close();
			return baos.toByteArray();
		} catch (IOException io_ex) {
			return null;
		}
	}

	// 刷新缓冲
	private void flushBlock() {

		pos = 0;
		while (pos < 8) {
			// The first block is XORed with iv, and later blocks with the previous ciphertext
			// block at ivPos.
			if (first)
				block[pos] = (byte) (block[pos] ^ iv[pos]);
			else
				block[pos] = (byte) (out[ivPos + pos] ^ block[pos]);
			pos++;
		}

		byte[] x = encipherBlock(block);

		System.arraycopy(x, 0, out, outPos, 8);

		pos = 0;
		while (pos < 8) {
			out[outPos + pos] = (byte) (out[outPos + pos] ^ iv[pos]);
			pos++;
		}

		// iv keeps this block as chained before encryption, for the output XOR of the next block.
		System.arraycopy(block, 0, iv, 0, 8);

		ivPos = outPos;
		outPos += 8;

		pos = 0;
		first = false;
	}

}
