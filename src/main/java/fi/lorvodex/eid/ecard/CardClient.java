/*
 * Defines the operations a signing client needs from a smart card: sending APDUs, locking,
 * selecting and scanning files, setting the security environment, verifying PINs and computing
 * signatures. Default methods route convenience overloads to the abstract ones, starting scans at
 * path 3F00 and turning integer file IDs into a byte path through EIDUtils.parsePath. The nested
 * FileControl holds the TLVs that describe a selected or scanned file and decodes its DF name,
 * descriptor, file ID and length on demand. FCP and FCI are its two concrete forms and add nothing
 * beyond the stored TLVs.
 */
package fi.lorvodex.eid.ecard;

import fi.lorvodex.eid.ecard.exceptions.BadPINException;
import fi.lorvodex.eid.ecard.exceptions.EIDException;
import fi.lorvodex.eid.ecard.exceptions.PINLockedException;

import java.util.Arrays;
import java.util.Iterator;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public interface CardClient extends AutoCloseable {
	ResponseAPDU send(CommandAPDU cmd) throws CardException;

	boolean isLocked();

	void lockCard() throws CardException;

	void unlockCard() throws CardException;

	default Iterator<FileControl> scanFiles() throws CardException {
		// 3F00 is the ISO 7816 master file identifier, so a scan with no base starts at the card's
		// root.
		return scanFiles(new byte[]{0x3F, 0x00});
	}

	default Iterator<FileControl> scanFiles(byte scanType) throws CardException {
		return scanFiles(scanType, new byte[]{0x3F, 0x00});
	}

	Iterator<FileControl> scanFiles(byte[] base) throws CardException;

	Iterator<FileControl> scanFiles(byte scanType, byte[] base) throws CardException;

	Iterator<FileControl> scanFiles(byte scanType, byte scanTypeEnd, byte[] base) throws CardException;

	byte[] getATR();

	void selectFINEID() throws CardException;

	default FileControl selectFile(int... fileIDS) throws CardException {
		byte[] data = EIDUtils.parsePath(fileIDS);
		return selectFile(data);
	}

	FileControl selectFile(byte[] data) throws CardException;

	FileControl selectMF() throws CardException;

	void setSecurityEnvironment(SupportedAlgorithm.DigestType digestType) throws CardException;

	void setSecurityEnvironment(SupportedAlgorithm.DigestType digestType, SigningService.ECardPrivateKey key, SigningService.RefType refType) throws CardException;

	int verify(SigningService.ECardAuthenticationObject obj) throws CardException;

	void verify(char[] pin, SigningService.ECardAuthenticationObject obj) throws CardException, BadPINException, PINLockedException;

	byte[] performSecurityOpComputeDigitalSignature() throws CardException;

	byte[] performSecurityOpComputeDigitalSignature(byte[] digest) throws CardException;

	void performSecurityOpHashExternal(byte[] digest) throws CardException;

	byte[] readBinary(int offset) throws CardException;

	@Override
	void close() throws CardException;

	abstract class FileControl {
		protected final ASNParseUtils.TLV[] data;

		protected FileControl(ASNParseUtils.TLV[] data) {
			this.data = data;
		}

		/**
		 * Linear search: the first TLV with a matching tag wins, later duplicates are ignored, and
		 * null means the tag is absent.
		 */
		protected ASNParseUtils.TLV find(byte tag) {
			for (ASNParseUtils.TLV f : this.data) {
				if (f.getType() == tag)
					return f;
			}

			return null;
		}

		public byte[] getDFName() throws CardException {
			ASNParseUtils.TLV f = find(EIDConstants.DF_NAME_TAG);
			if (f != null)
				return f.getValue();

			throw new EIDException("DF name not present in " + Arrays.toString(this.data));
		}

		public byte getDescriptor() throws EIDException {
			ASNParseUtils.TLV f = find(EIDConstants.FILE_DESCRIPTOR_TAG);
			if (f != null) {
				byte[] data = f.getValue();
				if (data.length != 1)
					throw new EIDException("Unexpected Descriptor length, expected 1, was " + data.length);

				return data[0];
			}

			throw new EIDException("File Descriptor not present in " + Arrays.toString(this.data));
		}

		public int getFileId() throws CardException {
			ASNParseUtils.TLV f = find(EIDConstants.FILE_ID_TAG);
			if (f != null) {
				byte[] data = f.getValue();
				if (data.length != 2)
					throw new EIDException("Unexpected File ID length, expected 2, was " + data.length);

				// Big-endian join with masks so negative bytes do not sign-extend, e.g. 0x50,0x32
				// gives 0x5032 = 20530, and 0xFF,0xFF gives 65535 rather than -1.
				return ((data[0] << 8) & 0xFF00) + (data[1] & 0xFF);
			}

			// Kludge: FINEID does not have the file id, but we know the file id for DF
			try {
				// Any failure here, including a missing DF name, is swallowed so that control
				// falls through to the generic missing-ID exception below.
				byte[] name = getDFName();
				if (Arrays.equals(name, EIDConstants.FINEID_AID))
					return EIDConstants.FILE_MFA;
			} catch (Exception e) {
			}

			throw new EIDException("File ID not present in " + Arrays.toString(this.data));
		}

		public int getFileLength() throws CardException {
			// The EF-specific length tag takes precedence; the general length tag is only
			// consulted when it is absent.
			ASNParseUtils.TLV f = find(EIDConstants.FILE_LENGTH_TAG_EF);
			if (f == null)
				f = find(EIDConstants.FILE_LENGTH_TAG);

			if (f != null) {
				byte[] data = f.getValue();
				if (data.length != 2)
					throw new EIDException("Unexpected File length, expected 2, was " + data.length);

				// Two masked bytes always give 0..65535, so the assertion below cannot fail.
				int length = ((data[0] << 8) & 0xFF00) + (data[1] & 0xFF);

				assert (length >= 0); // could throw AssertionError
				return length;
			}

			throw new EIDException("File ID not present in " + Arrays.toString(this.data));
		}

		public boolean isDF() throws EIDException {
			byte b = getDescriptor();
			// Only bits 3 to 5 of the descriptor are kept, and the file counts as a DF only when
			// all three are set, e.g. 0x38 gives DF while 0x01 masks to 0x00 and gives EF.
			byte z = (byte) (b & 0x38);
			if (z == (byte) 0x38)
				return true;

			return false;
		}

		public boolean isEF() throws EIDException {
			// Descriptor errors propagate, so a file with no descriptor is neither DF nor EF.
			return !isDF();
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			for (ASNParseUtils.TLV f : this.data) {
				s.append("\t");
				s.append("{").append(EIDUtils.fileControlTagName(f.getType()));
				s.append("=").append("0x" + EIDUtils.toHexString(f.getValue()));
				s.append("}");
				s.append("\n");
			}

			// Descriptor errors are ignored here so printing never throws; the suffix is added
			// only when the descriptor decodes, and then exactly one of the two checks matches.
			String n = getClass().getSimpleName();
			try {
				if (isDF())
					n += " (DF)";
				if (isEF())
					n += " (EF)";
			} catch (Exception ignored) {
			}

			return n + " {\n" + s + "}";
		}
	}

	class FCP extends FileControl {
		public FCP(ASNParseUtils.TLV[] data) {
			super(data);
		}
	}

	class FCI extends FileControl {
		public FCI(ASNParseUtils.TLV[] data) {
			super(data);
		}
	}
}
