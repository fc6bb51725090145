/*
 * Drives a smart card over javax.smartcardio by building ISO 7816 commands for SELECT, READ
 * BINARY, VERIFY, MSE SET and PSO hashing and signing. Every command goes through send, which
 * transmits on the channel and logs the exchange with VERIFY data masked; callers check the status
 * word and turn failures into exceptions through toException. The last successful select is cached
 * by path, so repeating the same select sends nothing. selectFINEID clears that cache, and so does
 * releasing the last exclusive lock. The SELECT P2 form (FCP or FCI) is probed once in the
 * constructor and reused by every select, and a nested iterator scans two-byte file identifiers
 * under a base directory by trying to select each one.
 */
package fi.lorvodex.eid.ecard.impl;

import fi.lorvodex.eid.ecard.ASNParseUtils;
import fi.lorvodex.eid.ecard.CardClient;
import fi.lorvodex.eid.ecard.EIDConstants;
import fi.lorvodex.eid.ecard.EIDUtils;
import fi.lorvodex.eid.ecard.SigningService;
import fi.lorvodex.eid.ecard.SupportedAlgorithm;
import fi.lorvodex.eid.ecard.exceptions.BadPINCharException;
import fi.lorvodex.eid.ecard.exceptions.BadPINException;
import fi.lorvodex.eid.ecard.exceptions.EIDException;
import fi.lorvodex.eid.ecard.exceptions.EIDSWException;
import fi.lorvodex.eid.ecard.exceptions.LongPINException;
import fi.lorvodex.eid.ecard.exceptions.PINLockedException;
import fi.lorvodex.eid.ecard.exceptions.ShortPINException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Constants such as SW_OK, FCP_TAG, FCI_TAG and FINEID_AID are used unqualified and come through
 * the implemented interfaces.
 */
public class DefaultCardClient implements CardClient, EIDConstants {

  /**
   * Shared by all instances; at FINEST it receives a raw hex dump of every command and response,
   * separate from the per-class logger that prints decoded fields.
   */
  private final static Logger apdu_logger = Logger.getLogger("fi.lorvodex.apdu_logger");

  protected final Logger logger = Logger.getLogger(getClass().getName());
  /**
   * Two-byte identifier of the master file; selectFile treats an empty path as this one.
   */
  private final static byte[] MF_PATH = new byte[] { 0x3F, 0x00 };
  /**
   * selectFile first tries this directory identifier with P1 0x01, before the generic attempts.
   */
  private final static byte[] DF_ESIGN = new byte[] { 0x50, 0x16 };
  private final Card card;
  private final CardChannel channel;
  /**
   * Chosen once in the constructor and used as P2 for every SELECT this client sends, which
   * decides whether the response carries an FCP or an FCI template.
   */
  private final SelectP2 selectP2;
  /**
   * Nesting depth of lockCard calls; exclusive access is taken when it goes from 0 to 1 and
   * released when it goes from 1 to 0.
   */
  private int locked = 0;
  /**
   * The last successful select; null means the next select must go to the card.
   */
  private LastSelectCommand currentFile;

  /**
   * Lazy iterator over files whose two-byte identifiers have a first byte in a given range; each
   * step reselects the base and tries identifiers until one selects, and `found` holds one
   * look-ahead result between hasNext and next.
   */
  public class FCPScanner implements Iterator<FileControl> {
    private final byte[] base;
    private final byte b1End;
    /**
     * b2 starts at 0x80 (-128) and b2++ wraps from 0x7F back to 0x80, so it walks all 256 values
     * 0x80..0xFF, 0x00..0x7F and is back at 0x80 exactly when the current first byte is used up.
     */
    private byte b1Start, b2 = (byte) 0x80;
    private boolean done;
    private FileControl found;

    /**
     * Create a file system scanner that scans across all possible first bytes in a specified range.
     *
     * @param b1Start reference to the first byte to start at
     * @param b1End   reference to the LAST byte to scan (inclusive)
     * @param base    base directory where scanning takes place
     */
    public FCPScanner(final byte b1Start, final byte b1End, final byte[] base) {
      // The comparison is on signed bytes, so 0x80 is the lowest first byte and 0x7F the highest.
      assert b1Start <= b1End;
      this.b1Start = b1Start;
      this.b1End = b1End;
      this.base = base;

      // Only the log text differs between these branches; the scan itself does not depend on them.
      if (Arrays.equals(base, MF_PATH) || base.length == 0) {
        // scan master file
        if (b1Start == b1End) {
          logger.info("Scanning for valid objects in " + EIDUtils.toHexString(b1Start) + "xx");
        } else {
          logger.info("Scanning for valid objects in " + EIDUtils.toHexString(b1Start) + "xx-" +
              EIDUtils.toHexString(b1End) + "xx");
        }
      } else {
        // scan specified base (typically some directory)
        if (b1Start == b1End) {
          logger.info("Scanning for valid objects in " + EIDUtils.toHexString(base) +
              EIDUtils.toHexString(b1Start) + "xx");
        } else {
          logger.info("Scanning for valid objects in " + EIDUtils.toHexString(base) +
              EIDUtils.toHexString(b1Start) + "xx-" +
              EIDUtils.toHexString(b1End) + "xx");
        }
      }
    }

    /**
     * Finds the next selectable identifier and stores its control in found, or leaves found null
     * and sets done.
     */
    private void getNext() {
      if (done) {
        return;
      }

      found = null;
      try {
        // A successful child select replaces the cached selection, so after a hit this sends a
        // real SELECT for the base again, putting the card back in the directory being scanned.
        selectFile(base);
      } catch (CardException err) {
        logger.log(Level.WARNING, "Error during directory iteration", err);
        done = true;
        return;
      }

      // b1Start is never incremented once it equals b1End, so this signed comparison never sees a
      // wrapped value.
      while (b1Start <= b1End) {
        if (b2 == ((byte) 0x80)) {
          logger.fine(() -> "Scanning in " + EIDUtils.toHexString(b1Start) + "xx");
        }
        while (true) {
          try {
            final byte path[] = new byte[] { b1Start, b2++ };

            final FileControl fcp = selectFile(path);
            logger.fine(() -> "Valid file " + EIDUtils.toHexString(path) + " found via scanning");
            logger.finest(() -> "Scanned file " + fcp);

            // Example: if 0x7F was just tried and selected, b2 is now 0x80, so this first byte is
            // finished and either the scan ends or the next call starts at the next first byte.
            found = fcp;
            if (b2 == ((byte) 0x80)) {
              // the last range has been scanned, stop before the byte overflows
              if (b1Start == b1End) {
                done = true;
              } else {
                b1Start++;
              }
            }

            return;
          } catch (EIDSWException ignore) {
            // expected during scanning
          } catch (EIDException err) {
            // An EIDSWException above, raised for a non-success status word, is expected for
            // unused identifiers; other EIDException errors are logged and the scan moves on,
            // while a CardException ends it.
            logger.log(Level.WARNING, "Error during directory iteration", err);
          } catch (CardException err) {
            logger.log(Level.WARNING, "Error during directory iteration", err);
            done = true;
            return;
          }
          // After a miss on the last second byte, either finish, or move to the next first byte
          // and restart the inner loop with b2 already back at 0x80.
          if (b2 == ((byte) 0x80)) {
            if (b1Start == b1End) {
              done = true;
              return;
            }
            b1Start++;
            break;
          }
        }
      }

      done = true;
    }

    @Override
    public boolean hasNext() {
      // hasNext may cause card traffic; calling it again is harmless because the result stays in
      // found until next takes it.
      if (found == null) {
        getNext();
      }
      return found != null;
    }

    @Override
    public FileControl next() {
      if (found == null) {
        getNext();
      }

      // Throws once the range is exhausted, as the Iterator contract requires.
      if (found == null) throw new NoSuchElementException();

      final FileControl ret = found;
      found = null;
      return ret;
    }
  }

  /**
   * Instantiate client attached to the specified card and channel. This will attempt to detect the proper P2 value for this particular card.
   * Falls back to FCP if no valid value can be found.
   *
   * @param card    the connected card
   * @param channel the channel used for communication
   * @throws CardException if communicating with the card fails
   */
  protected DefaultCardClient(final Card card, final CardChannel channel) throws CardException {
    this.card = card;
    this.channel = channel;

    logger.info("CardClient opened with " + card.getProtocol());
    logger.info(() -> "ATR: " + EIDUtils.toHexString(card.getATR().getBytes()));

    // The probe talks to the card through send rather than selectFile, because selectFile reads
    // selectP2, which is not yet assigned here.
    selectP2 = detectSelectP2Support();
  }

  /**
   * Builds the VERIFY P2 from the password reference: bit 0x80 is always set, a one-byte reference
   * is ORed in, and a two-byte reference is packed as high and low nibble. Example: {0x01} gives
   * 0x81; {0x01, 0x02} gives 0x80|0x10|0x02 = 0x92. Any other length throws.
   */
  protected int authToP2(final SigningService.ECardAuthenticationObject auth) throws CardException {
    final byte ref[] = auth.getPwdReference();
    int p2 = 0x80;

    if (ref.length == 2) {
      p2 |= (ref[0] << 4);
      p2 |= ref[1];
    } else if (ref.length == 1) {
      p2 |= ref[0];
    } else {
      throw new EIDException("Invalid authId " + EIDUtils.toHexString(ref));
    }

    return p2;
  }

  @Override
  public void close() throws CardException {
    // Releases every nested lock level so that endExclusive runs, then closes only logical
    // channels, since javax.smartcardio does not allow closing the basic channel 0.
    try {
      try {
        while (locked > 0) {
          unlockCard();
        }
      } catch (final Exception err) {
        // A failed unlock is only logged, so that the channel close and the disconnect still
        // happen.
        logger.log(Level.WARNING, "Failed to unlock card", err);
      }
      if (channel.getChannelNumber() != 0) {
        channel.close();
      }
    } finally {
      // false disconnects without resetting the card; this runs even if closing the channel
      // throws.
      card.disconnect(false);
    }
  }

  @Override public byte[] getATR() {
    return card.getATR().getBytes();
  }

  @Override
  public boolean isLocked() {
    return locked > 0;
  }

  @Override
  public void lockCard() throws CardException {
    // Reentrant: only the first lock asks for exclusive card access, and later calls just count.
    if (locked == 0) {
      card.beginExclusive();
    }
    locked++;
  }


  @Override
  public byte[] performSecurityOpComputeDigitalSignature(byte[] hash) throws CardException {
    logger.finer("PSO: COMPUTE DIGITAL SIGNATURE (direct hash)");

    // PSO COMPUTE DIGITAL SIGNATURE with the hash as command data and Ne 256; the response data is
    // returned as the signature bytes.
    final ResponseAPDU res = send(new CommandAPDU(0, 0x2a, 0x9e, 0x9a, hash, 256));
    // TODO: Tarkista alla oleva
    if (res.getSW() != SW_OK) {
      throw toException(res);
    }

    return res.getData();
  }

  @Override
  public byte[] performSecurityOpComputeDigitalSignature() throws CardException {
    logger.finer("PSO: COMPUTE DIGITAL SIGNATURE");

    // Same command without data, so the card signs what it already holds from earlier commands
    // such as performSecurityOpHashExternal.
    final ResponseAPDU res = send(new CommandAPDU(0, 0x2a, 0x9e, 0x9a, 256));
    // TODO: Tarkista alla oleva
    if (res.getSW() != SW_OK) {
      throw toException(res);
    }

    return res.getData();
  }

  @Override public void performSecurityOpHashExternal(final byte[] data) throws CardException {
    // The data is wrapped as tag 0x90 plus a one-byte length; for example a 32-byte digest gives
    // 90 20 followed by the 32 bytes, 34 bytes in total.
    final byte[] preamble = new byte[] { (byte) 0x90, (byte) data.length };

    logger.finer("PSO: HASH");
    final CommandAPDU apdu = new CommandAPDU(0, 0x2a, 0x90, 0xa0, concat(preamble, data));
    final ResponseAPDU res = send(apdu);
    // TODO: Tarkista alla oleva
    if (res.getSW() != SW_OK) {
      // compute hash did not work
      throw toException(res);
    }

  }

  @Override
  public byte[] readBinary(final int length) throws CardException {
    // The offset must fit in P1 and P2, so longer reads are rejected up front.
    if (length > 0xFFFF) throw new EIDException("Length of " + length + " is not supported");
    if (length < 0) throw new IllegalArgumentException("Negative length " + length);

    // Length 0 skips the loop and returns an empty array without sending any command.
    final ByteArrayOutputStream out = new ByteArrayOutputStream(length);

    // Each READ BINARY asks for at most 255 bytes at the current offset, and the offset advances
    // by what the card actually returned. Example: length 600 with full replies reads 255 at 0,
    // 255 at 255 and 90 at 510.
    for (int offset = 0; out.size() < length; ) {

      // P1 and P2 are the first two bytes from EIDUtils.toBytes(offset).
      final byte[] tmp = EIDUtils.toBytes(offset);
      final CommandAPDU apdu = new CommandAPDU(0, 0xb0, tmp[0], tmp[1], Math.min(255, length - offset));
      final ResponseAPDU r = send(apdu);
      // TODO: tarkista alla oleva
      if (r.getSW() != SW_OK) {
        throw toException(r);
      }

      final byte[] data = r.getData();
      offset += data.length;
      try {
        out.write(data);
      } catch (IOException err) {
        // cannot happen
        throw new EIDException(err);
      }
    }

    return out.toByteArray();
  }

  /**
   * Full range Byte.MIN_VALUE..Byte.MAX_VALUE, so first bytes 0x80..0xFF then 0x00..0x7F, at most
   * 65,536 SELECT attempts.
   */
  @Override public Iterator<FileControl> scanFiles(final byte[] base) throws CardException {
    return new FCPScanner(Byte.MIN_VALUE, Byte.MAX_VALUE, base);
  }

  /**
   * A single first byte, at most 256 identifiers.
   */
  @Override public Iterator<FileControl> scanFiles(final byte b1, final byte[] base) throws CardException {
    return new FCPScanner(b1, b1, base);
  }

  @Override public Iterator<FileControl> scanFiles(final byte b1, final byte b1End, final byte[] base) throws CardException {
    return new FCPScanner(b1, b1End, base);
  }

  @Override public void selectFINEID() throws CardException {
    // Selecting an application by name changes the card's current file, so the path cache is
    // dropped before sending.
    clearCurrentFile();
    final ResponseAPDU apdu = send(new CommandAPDU(0, 0xA4, 0x04, 0x00, FINEID_AID));
    // TODO: Tarkista alla oleva
    if (apdu.getSW() == SW_OK) {
      return;
    }
    throw toException(apdu);

  }

  protected void clearCurrentFile() {
    currentFile = null;
  }

  @Override
  public final FileControl selectFile(final int ... path) throws CardException {
    // EIDUtils.parsePath turns the ints into a byte path, which the byte[] overload then handles.
    final byte[] payload = EIDUtils.parsePath(path);
    return selectFile(payload);
  }

  @Override
  public FileControl selectFile(byte[] path) throws CardException {
    // An empty path means the master file; only the parameter variable is reassigned, not the
    // caller's array.
    if (path.length == 0) {
      path = MF_PATH;
    }

    // A path equal to the last successful select returns the cached control without card traffic;
    // this depends on nothing else having moved the card's selection since.
    if (currentFile != null && Arrays.equals(path, currentFile.path)) {
      logger.finest("Omitted SELECT for " + EIDUtils.toHexString(path));
      return currentFile.control;
    }
    logger.finest("Select EF " + EIDUtils.toHexString(path));

    if (Arrays.equals(MF_PATH, path)) {
      // absolute path to MF
      return selectMF();
    }

    // Identifiers are two bytes each, so an odd length can't be split.
    if ((path.length % 2) != 0) {
      throw new EIDException("Invalid path length " + path.length);
    }

    // For long paths it first sends one SELECT with P1 0x08 for the whole path, then selects MF
    // and tries P1 0x09; either success caches the full path.
    if (path.length > 2) {
      // select by path from MF
      ResponseAPDU res = send(new CommandAPDU(0, 0xA4, 0x08, selectP2.p2, path));
      // TODO: Tarkista alla oleva
      if (res.getSW() == SW_OK) {
        final FileControl ctrl = parseSelectResponse(res.getData());
        setCurrentFile(path, ctrl);
        return ctrl;
      }

      // reset to MF
      selectMF();

      // try again by path relative to the now current MF
      res = send(new CommandAPDU(0, 0xA4, 0x09, selectP2.p2, path));
      // TODO: Tarkista alla oleva
      if (res.getSW() == SW_OK) {
        final FileControl ctrl = parseSelectResponse(res.getData());
        setCurrentFile(path, ctrl);
        return ctrl;
      }

    }

    // Fallback: walk from MF one two-byte identifier at a time, trying P1 0x00 then 0x01 for each,
    // until only the last identifier is left for the steps below. Example: a six-byte path selects
    // its first two identifiers here and leaves the third.
    if (path.length > 2) {
      // Try to select by path proper from MF
      selectFile(MF_PATH);

      while (path.length > 2) {
        final byte b1 = path[0];
        final byte b2 = path[1];
        ResponseAPDU res = send(new CommandAPDU(0, 0xA4, 0x00, selectP2.p2, new byte[] { b1, b2 }));
        // TODO: Tarkista alla oleva
        if (res.getSW() == SW_OK) {
          // The intermediate selects are not cached, and the shortened path is what the later
          // setCurrentFile stores.
          path = Arrays.copyOfRange(path, 2, path.length);
          continue;
        }
        res = send(new CommandAPDU(0, 0xA4, 0x01, selectP2.p2, new byte[] { b1, b2 }));
        // TODO: Tarkista alla oleva
        if (res.getSW() == SW_OK) {
          path = Arrays.copyOfRange(path, 2, path.length);
          continue;
        }
        throw toException(res);
      }
    }

    // This directory identifier is tried with P1 0x01 first; on failure the generic attempts below
    // still run.
    if (Arrays.equals(DF_ESIGN, path)) {
      // sometimes we select DF directly
      final ResponseAPDU res = send(new CommandAPDU(0, 0xA4, 0x01, selectP2.p2, path));
      // TODO: Tarkista alla oleva
      if (res.getSW() == SW_OK) {
        final FileControl ctrl = parseSelectResponse(res.getData());
        setCurrentFile(path, ctrl);
        return ctrl;
      }
    }

    // Generic two-byte select: P1 0x02, then 0x00, then 0x01. The first success is parsed and
    // cached, and only the last failure's status word is reported.
    ResponseAPDU res = send(new CommandAPDU(0, 0xA4, 0x02, selectP2.p2, path));
    // TODO: Tarkista alla oleva
    if (res.getSW() == SW_OK) {
      final FileControl ctrl = parseSelectResponse(res.getData());
      setCurrentFile(path, ctrl);
      return ctrl;
    }

    res = send(new CommandAPDU(0, 0xA4, 0x00, selectP2.p2, path));
    // TODO: Tarkista alla oleva
    if (res.getSW() == SW_OK) {
      final FileControl ctrl = parseSelectResponse(res.getData());
      setCurrentFile(path, ctrl);
      return ctrl;
    }

    res = send(new CommandAPDU(0, 0xA4, 0x01, selectP2.p2, path));
    // TODO: Tarkista alla oleva
    if (res.getSW() == SW_OK) {
      final FileControl ctrl = parseSelectResponse(res.getData());
      setCurrentFile(path, ctrl);
      return ctrl;
    }

    throw toException(res);
  }

  /**
   * Records a successful select, so an identical following selectFile or selectMF returns without
   * a command.
   */
  protected void setCurrentFile(final byte[] path, final FileControl ctrl) {
    currentFile = new LastSelectCommand(path, ctrl);
  }

  @Override
  public FileControl selectMF() throws CardException {
    // Shares the cache with selectFile, keyed on MF_PATH.
    if (currentFile != null && Arrays.equals(MF_PATH, currentFile.path)) {
      logger.finest("Omitted SELECT for " + EIDUtils.toHexString(MF_PATH));
      return currentFile.control;
    }

    // try absolute select first
    ResponseAPDU res = send(new CommandAPDU(0, 0xA4, 0x00, selectP2.p2, MF_PATH));
    // TODO: Tarkista alla oleva
    if (res.getSW() == SW_OK) {
      final FileControl ctrl = parseSelectResponse(res.getData());
      setCurrentFile(MF_PATH, ctrl);
      return ctrl;
    }

    // default select
    res = send(new CommandAPDU(0, 0xA4, 0x00, selectP2.p2));
    // TODO: Tarkista alla oleva
    if (res.getSW() == SW_OK) {
      final FileControl ctrl = parseSelectResponse(res.getData());
      setCurrentFile(MF_PATH, ctrl);
      return ctrl;
    }

    throw toException(res);

  }

  // VERIFY commands carry the PIN, so their data is kept out of the logs
  private static boolean isSensitive(final CommandAPDU apdu) {
    // INS 0x20 is VERIFY; both log paths in send check this before printing command data.
    return apdu.getINS() == 0x20;
  }

  @Override
  public ResponseAPDU send(final CommandAPDU apdu) throws CardException {
    // Suppliers keep the hex formatting from running unless FINEST is enabled for that logger.
    apdu_logger.finest(() -> "SEND: " + (isSensitive(apdu) ? "VERIFY (data omitted)" : EIDUtils.prettyHex(apdu.getBytes())));

    // The response is returned whatever its status word; callers check it themselves.
    final ResponseAPDU r = channel.transmit(apdu);

    apdu_logger.finest(() -> "RECV: " + EIDUtils.prettyHex(r.getBytes()));

    // printing of the APDU to the log if it is needed in hex and omitting output
    if (apdu.getNc() == 0 && apdu.getNe() == 0) {
      logger.log(Level.FINEST, () -> String
              .format("CommandAPDU, CLA=%s, INS=%s, P1=%s, P2=%s", EIDUtils.toHexString(apdu.getCLA()),
                      EIDUtils.toHexString(apdu.getINS()), EIDUtils.toHexString(apdu.getP1()),
                      EIDUtils.toHexString(apdu.getP2())));
    } else if (apdu.getNc() == 0 && apdu.getNe() != 0) {
      logger.log(Level.FINEST, () -> String
              .format("CommandAPDU, CLA=%s, INS=%s, P1=%s, P2=%s, Nr=%s", EIDUtils.toHexString(apdu.getCLA()),
                      EIDUtils.toHexString(apdu.getINS()), EIDUtils.toHexString(apdu.getP1()),
                      EIDUtils.toHexString(apdu.getP2()), EIDUtils.toHexString(apdu.getNe())));
    } else if (apdu.getNc() > 0 && apdu.getNe() == 0) {
      logger.log(Level.FINEST, () -> String
              .format("CommandAPDU, CLA=%s, INS=%s, P1=%s, P2=%s, Nc=%s, DATA=%s",
                      EIDUtils.toHexString(apdu.getCLA()), EIDUtils.toHexString(apdu.getINS()),
                      EIDUtils.toHexString(apdu.getP1()), EIDUtils.toHexString(apdu.getP2()),
                      EIDUtils.toHexString(apdu.getNc()),
                      isSensitive(apdu) ? "(omitted)" : EIDUtils.toHexString(apdu.getData())));
    } else {
      logger.log(Level.FINEST, () -> String
              .format("CommandAPDU, CLA=%s, INS=%s, P1=%s, P2=%s, Nc=%s, DATA=%s, Nr=%s",
                      EIDUtils.toHexString(apdu.getCLA()), EIDUtils.toHexString(apdu.getINS()),
                      EIDUtils.toHexString(apdu.getP1()), EIDUtils.toHexString(apdu.getP2()),
                      EIDUtils.toHexString(apdu.getNc()),
                      isSensitive(apdu) ? "(omitted)" : EIDUtils.toHexString(apdu.getData()),
                      EIDUtils.toHexString(apdu.getNe())));
    }

    // Nr counts only the response data bytes, not the status word.
    if (r.getNr() == 0) {
      logger.log(Level.FINEST, () -> String.format("ResponseAPDU, SW=%s", EIDUtils.toHexString(r.getSW())));
    } else {
      logger.log(Level.FINEST, () -> String
              .format("ResponseAPDU, SW=%s, DATA=%s", EIDUtils.toHexString(r.getSW()),
                      EIDUtils.toHexString(r.getData())));
    }

    return r;
  }

  @Override
  public void setSecurityEnvironment(final SupportedAlgorithm.DigestType digest) throws CardException {
    // MSE SET with P1 0x41 and P2 0xAA, carrying only the digest reference as tag 80 with length
    // 1.
    final ResponseAPDU res = send(new CommandAPDU(0, 0x22, 0x41, 0xAA, new byte[] { (byte) 0x80, 0x01, digest.getSEReference() }));
    if (res.getSW() != SW_OK) {
      throw toException(res);
    }
  }

  @Override
  public void setSecurityEnvironment(final SupportedAlgorithm.DigestType digest, final SigningService.ECardPrivateKey key,
                                     final SigningService.RefType ref) throws CardException {
    // Tries the key reference first, then the path, each as MSE SET with P2 0xB6, and returns on
    // the first success. If the key has neither, no command is sent and an EIDException names the
    // key; otherwise the last failed response becomes the exception.
    final byte hashAlg = digest.getSEReference();
    ResponseAPDU res = null;

    // first try _only_ key reference
    if (key.getKeyReference() != null) {
      final byte[] payload = setMSOPayloadRef(hashAlg, key, ref);
      logger.info(() -> "MSO: SET " + EIDUtils.toHexString(payload));
      res = send(new CommandAPDU(0, 0x22, 0x41, 0xb6, payload, 0));
      if (res.getSW() == SW_OK) {
        return;
      }
    }

    // try _only_ by path
    if (key.getPath() != null && key.getPath().length > 0) {
      // Building this payload may itself send a SELECT when the key path has four bytes.
      final byte[] payload = setMSOPayloadPath(hashAlg, key, ref);
      logger.info(() -> "MSO: SET " + EIDUtils.toHexString(payload));
      res = send(new CommandAPDU(0, 0x22, 0x41, 0xb6, payload, 0));
      if (res.getSW() == SW_OK) {
        return;
      }
    }

    if (res == null) {
      throw new EIDException("No supported way to reference key '" + key.getLabel() + "' for MSO: SET");
    } else {
      throw toException(res);
    }

  }

  @Override
  public void unlockCard() throws CardException {
    // Extra unlocks are ignored, so the counter never goes negative.
    if (locked <= 0) {
      return;
    }

    if (--locked == 0) {
      try {
        card.endExclusive();
      } finally {
        // Cleared even if endExclusive throws, because without exclusive access other card users
        // may change the selection and the cache can no longer be relied on.
        currentFile = null;
      }
    }

  }

  @Override
  public void verify(final char[] pin, final SigningService.ECardAuthenticationObject authObject)
      throws CardException, BadPINException, PINLockedException {
    // A null PIN only asks the card for status. A result of -1 means no PIN is needed and the
    // method returns normally; any count, even 0, throws BadPINException carrying it.
    if (pin == null) {
      final int tries = verify(authObject);
      if (tries < 0) {
        return;
      }
      if (tries == 0) {
        logger.severe("PIN is locked, trying anyway");
      }
      throw new BadPINException("Empty PIN", tries);
    }

    // encodeUserPassword needs the password type to choose an encoding.
    if (authObject.getPwdType() == null) {
      throw new EIDException("Auth object " + EIDUtils.toHexString(authObject.getAuthId()) +
                                 " is missing a pwdType");
    }

    // A malformed PIN throws here before VERIFY is sent with data; those paths still query the
    // retry count first.
    final byte[] formatted =
        encodeUserPassword(authObject, pin, authObject.getPwdType(),
                           authObject.getPwdFlag(ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordFlags.case_sensitive),
                           authObject.getMinLength(),
                           authObject.getStoredLength(),
                           authObject.getPadChar(),
                           authObject.getPwdFlag(ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordFlags.needs_padding),
                           authObject.getPwdFlag(ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordFlags.integrity_protected),
                           authObject.getPwdFlag(ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordFlags.confidentiality_protected));

    final int p2 = authToP2(authObject);
    final ResponseAPDU r = send(new CommandAPDU(0, 0x20, 0x00, p2, formatted));

    if (r.getSW() == SW_OK) {
      logger.info("PIN accepted");
      return;
    } else if ((r.getSW() & 0x63C0) == 0x63C0) {
      final int tries = r.getSW() & 0x0F;
      logger.log((tries == 0) ? Level.WARNING : Level.FINE, "PIN required, {0} tries left", tries);
      if (tries == 0) {
        throw new PINLockedException();
      } else {
        throw new BadPINException("Invalid PIN", tries);
      }
    } else {
      throw toException(r);
    }

  }

  @Override
  public int verify(final SigningService.ECardAuthenticationObject auth) throws CardException {
    int p2 = authToP2(auth);

    logger.fine(() -> "Verify PIN for " + auth);
    CommandAPDU apdu = new CommandAPDU(0, 0x20, 0x00, p2, 0);
    ResponseAPDU r = send(apdu);

    if (r.getSW() == SW_OK) {
      // no PIN required
      logger.info("PIN is not required");
      return -1;
    } else if ((r.getSW() & 0x63C0) == 0x63C0) {
      final int tries = r.getSW() & 0x0F;
      logger.log((tries == 0) ? Level.WARNING : Level.FINE, () -> "PIN required, " + tries + " tries left");
      return tries;
    } else if (r.getSW() == 0x6A88) {
      // retry with the global reference
      p2 &= 0x7F;
      apdu = new CommandAPDU(0, 0x20, 0x00, p2, 0);
      r = send(apdu);
      if (r.getSW() == SW_OK) {
        logger.info("PIN is not required");
        return -1;
      } else if ((r.getSW() & 0x63C0) == 0x63C0) {
        final int tries = r.getSW() & 0x0F;
        logger.log((tries == 0) ? Level.WARNING : Level.FINE, () -> "PIN required, " + tries + " tries left");
        return tries;
      }
    }

    throw toException(r);

  }

  /**
   * Returns b1 followed by b2 in a new array; {0x90, 0x02} and {0xAA, 0xBB} give {0x90, 0x02,
   * 0xAA, 0xBB}.
   */
  private byte[] concat(final byte[] b1, final byte[] b2) {
    final byte result[] = Arrays.copyOf(b1, b1.length + b2.length);
    System.arraycopy(b2, 0, result, b1.length, b2.length);
    return result;
  }

  protected SelectP2 detectSelectP2Support() throws CardException {
    logger.info("Attempting to auto detect the support P2 for SELECT");

    // Probes by selecting MF with the FCP P2, then the FCI one. The probe does not fill the path
    // cache, so the first real selectMF still sends a command. If both fail, FCP is used anyway
    // with only a warning.
    ResponseAPDU apdu = send(new CommandAPDU(0, 0xA4, 0x00, SelectP2.FCP.p2, MF_PATH));
    if (apdu.getSW() == SW_OK) {
      return SelectP2.FCP;
    }

    apdu = send(new CommandAPDU(0, 0xA4, 0x00, SelectP2.FCI.p2, MF_PATH));
    if (apdu.getSW() == SW_OK) {
      return SelectP2.FCI;
    }

    logger.warning("No valid way to reference MF found");
    return SelectP2.FCP;
  }

  /**
   * Turns the PIN chars into the bytes VERIFY expects: UTF-8, upper-cased when not case sensitive,
   * or ASCII digits only. It then enforces storedLength as a maximum and minLength as a minimum,
   * pads to storedLength when required, and rejects protected PINs. Each PIN error first calls
   * verify(auth) to read the retry counter, so it sends a command.
   */
  protected byte[] encodeUserPassword(SigningService.ECardAuthenticationObject auth,
                                      char[] password,
                                      ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordType type,
                                      boolean caseSensitive,
                                      Integer minLength,
                                      Integer storedLength,
                                      Byte padChar,
                                      boolean padded,
                                      boolean integrityProtected,
                                      boolean confidentiallyProtected) throws CardException, BadPINException {
    byte[] converted;

    if (type == ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordType.utf8) {
      // passwords that are not case-sensitive are sent in upper case
      if (!caseSensitive) {
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        converted = new String(password).toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
      } else {
        // Encodes straight from the char array, without building a String from the PIN.
        ByteBuffer tmp = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        converted = new byte[tmp.remaining()];
        tmp.get(converted);
      }
    } else if (type == ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordType.ascii_numeric ||
        type == ASNParseUtils.AuthenticationObjectTypeAttributes.PasswordType.iso9564_1) {
      converted = new byte[password.length];
      for (int i = 0; i < password.length; i++) {
        // The cast keeps the low 8 bits of the char, and only '0'..'9' (0x30..0x39) pass.
        final byte val = (byte) password[i];
        if (0x30 > val || val > 0x39) {
          // invalid ASCII numeric
          final int tries = verify(auth);
          throw new BadPINCharException("Invalid character '" + password[i] + "' at index " + (i + 1), tries, password[i]);
        }
        converted[i] = val;
      }
    } else {
      throw new EIDException("Unsupported pwdType " + type);
    }

    // Each limit applies only when set and positive; for example storedLength 8 rejects a 9-digit
    // PIN with LongPINException.
    if (storedLength != null && storedLength > 0 && converted.length > storedLength) {
      final int tries = verify(auth);
      throw new LongPINException(tries, storedLength);
    }

    if (minLength != null && minLength > 0 && converted.length < minLength) {
      final int tries = verify(auth);
      throw new ShortPINException(tries, minLength);
    }

    // Padding extends the bytes to exactly storedLength: "1234" with storedLength 8 and padChar
    // 0xFF gives 31 32 33 34 FF FF FF FF.
    if (padded) {
      if (padChar == null) {
        throw new EIDException("Missing padChar for padded password");
      }
      if (storedLength == null || storedLength <= 0) {
        throw new EIDException("Missing storedLength for padded password");
      }

      final int ogLength = converted.length;
      converted = Arrays.copyOf(converted, storedLength);
      Arrays.fill(converted, ogLength, converted.length, padChar);
    }

    // These flags are checked after encoding, so they reject even otherwise valid PINs.
    if (integrityProtected) {
      throw new EIDException("PIN marked as integrity-protected (unsupported)");
    }
    if (confidentiallyProtected) {
      throw new EIDException("PIN marked as confidentiality-protected (unsupported)");
    }

    return converted;
  }

  /**
   * Returns the first top-level TLV tagged FCP or FCI, with its value parsed again into nested
   * TLVs. Other tags before it are skipped, and a response with neither throws.
   */
  protected FileControl parseSelectResponse(final byte[] payload) throws CardException {
    final ASNParseUtils.TLV[] parsed = ASNParseUtils.parseTLV(payload);

    for (final ASNParseUtils.TLV tlv : parsed) {
      if (tlv.getType() == FCP_TAG) {
        return new FCP(ASNParseUtils.parseTLV(tlv.getValue()));
      } else if (tlv.getType() == FCI_TAG) {
        return new FCI(ASNParseUtils.parseTLV(tlv.getValue()));
      }
    }

    throw new EIDException("FCI or FCP template not found in " + Arrays.toString(parsed));
  }

  /**
   * Sends the data in blocks of digest.getBlockSize(): every block but the last with CLA 0x10 and
   * P2 0x80, the rest with CLA 0 and P2 0xA0. The strict loop condition keeps a final full block
   * for the last command. Example with block size 64: 128 bytes send 64 then a final 64, 130 bytes
   * send 64, 64 and a final 2, and empty data sends only an empty final command.
   */
  public void performSecurityOpHashV2(final byte[] data, final SupportedAlgorithm.DigestType digest) throws CardException {
    byte[] block;
    int i;

    for (i = 0; i + digest.getBlockSize() < data.length; ) {
      block = Arrays.copyOfRange(data, i, i + digest.getBlockSize());
      i += digest.getBlockSize();

      final CommandAPDU apdu = new CommandAPDU(0x10, 0x2a, 0x90, 0x80, block);
      final ResponseAPDU res = send(apdu);
      // TODO: Tarkista alla oleva
      if (res.getSW() != SW_OK) {
        throw toException(res);
      }
    }

    block = Arrays.copyOfRange(data, i, data.length);
    assert block.length <= digest.getBlockSize();

    final CommandAPDU apdu = new CommandAPDU(0x0, 0x2a, 0x90, 0xa0, block, digest.getBlockSize());
    final ResponseAPDU res = send(apdu);
    // TODO: Tarkista alla oleva
    if (res.getSW() != SW_OK) {
      throw toException(res);
    }

  }

  /**
   * Uses the same block split as the other hash method, but every command has CLA 0. The final
   * piece is wrapped as 80, length, data, and the reply of up to digest.getDigestSize() bytes is
   * returned. Example: block size 64 and 100 bytes send one block of 64, then 80 24 followed by 36
   * bytes.
   */
  public byte[] performSecurityOpHashV3(final byte[] data, final SupportedAlgorithm.DigestType digest) throws CardException {
    byte[] block;
    int i;

    for (i = 0; i + digest.getBlockSize() < data.length; ) {
      block = Arrays.copyOfRange(data, i, i + digest.getBlockSize());
      i += digest.getBlockSize();

      final CommandAPDU apdu = new CommandAPDU(0x0, 0x2a, 0x90, 0x80, block);
      final ResponseAPDU res = send(apdu);
      // TODO: Tarkista alla oleva
      if (res.getSW() != SW_OK) {
        throw toException(res);
      }
    }

    final int length = data.length - i;
    assert length <= digest.getBlockSize();
    block = new byte[length + 2];
    block[0] = (byte) 0x80;
    block[1] = (byte) length;
    System.arraycopy(data, i, block, 2, length);

    final CommandAPDU apdu = new CommandAPDU(0x00, 0x2a, 0x90, 0xa0, block, digest.getDigestSize());
    final ResponseAPDU res = send(apdu);
    // TODO: Tarkista alla oleva
    if (res.getSW() != SW_OK) {
      throw toException(res);
    }

    return res.getData();
  }

  /**
   * SELECT by name with P2 0x0C; the response data is ignored and the path cache is left as it is.
   */
  public void selectByName(final byte[] name) throws CardException {
    final ResponseAPDU res = send(new CommandAPDU(0x00, 0xa4, 0x04, 0x0c, name));
    // TODO: Tarkista alla oleva
    if (res.getSW() != SW_OK) {
      throw toException(res);
    }
  }

  /**
   * Builds 80 01 (hashAlg | key type) followed by 81, the length and the path; RSA keys OR in
   * 0x02, ECDSA keys 0x04, and other key types throw. Returns null when the key has no path.
   */
  protected byte[] setMSOPayloadPath(final byte hashAlg, final SigningService.ECardPrivateKey key,
                                     final SigningService.RefType type) throws CardException {

    if (key.getPath() == null || key.getPath().length == 0) {
      // no path defined
      return null;
    }

    final byte algDetails;
    if (key instanceof SigningService.ECardRSAPrivateKey) {
      algDetails = 0x02;
    } else if (key instanceof SigningService.ECardECDSAPrivateKey) {
      algDetails = 0x04;
    } else {
      throw new EIDException("Unsupported private key " + key.getLabel());
    }

    try {

      byte path[] = EIDUtils.parsePath(key.getPath());
      final byte hash = (byte) (hashAlg | algDetails);

      final ByteArrayOutputStream payload = new ByteArrayOutputStream();
      payload.write(new byte[] { (byte) 0x80, 0x01, hash });

      // With four bytes, the first identifier is selected on the card and only the second goes
      // into the payload as 81 02 plus two bytes. Two bytes go in as they are; other lengths
      // throw.
      if (path.length == 4) {
        // absolute path, needs relative
        logger.info("Relative path detected, change EF to " + EIDUtils.toHexString(new byte[] { path[0], path[1] }));
        selectFile(new byte[] { path[0], path[1] });
        path = new byte[] { path[2], path[3] };
      } else if (path.length != 2) {
        throw new EIDException("Unsupported path reference " + EIDUtils.toHexString(path));
      }

      payload.write(new byte[] { (byte) 0x81, (byte) path.length });
      payload.write(path);

      return payload.toByteArray();
    } catch (IOException cause) {
      // this should never happen!
      throw new EIDException(cause);
    }
  }

  /**
   * Builds 80 01 (hashAlg | key type) then 84 01 ref, with the same 0x02 RSA and 0x04 ECDSA bits
   * as the path variant; returns null when the key has no fixed reference.
   */
  protected byte[] setMSOPayloadRef(final byte hashAlg, final SigningService.ECardPrivateKey key,
                                    final SigningService.RefType type) throws CardException {

    if (key.getKeyReference() == null) {
      // no fixed reference
      return null;
    }

    final byte algDetails;
    if (key instanceof SigningService.ECardRSAPrivateKey) {
      algDetails = 0x02;
    } else if (key instanceof SigningService.ECardECDSAPrivateKey) {
      algDetails = 0x04;
    } else {
      throw new EIDException("Unsupported private key " + key.getLabel());
    }

    try {

      final byte hash = (byte) (hashAlg | algDetails);

      final ByteArrayOutputStream payload = new ByteArrayOutputStream();
      payload.write(new byte[] { (byte) 0x80, 0x01, hash });

      final int ref = key.getKeyReference();
      // Only 0..255 pass; 0x100 or any negative value throws.
      if (ref != (ref & 0xFF)) {
        throw new EIDException("Unsupported reference," + ref + " value overflows one byte");
      }

      byte refB = (byte) (ref & 0xFF);
      // LOCAL clears bit 7 and GLOBAL sets it: 0x81 as LOCAL becomes 0x01, and 0x01 as GLOBAL
      // becomes 0x81. Any other type keeps the stored value.
      if (type == SigningService.RefType.LOCAL) {
        refB &= 0x7F;
      }

      if (type == SigningService.RefType.GLOBAL) {
        refB |= 0x80;
      }

      payload.write(new byte[] { (byte) 0x84, 0x01, refB });

      return payload.toByteArray();
    } catch (IOException cause) {
      // this should never happen!
      throw new EIDException(cause);
    }
  }

  /**
   * The one place where a failing response becomes an exception; subclasses can override it to map
   * status words differently.
   */
  protected CardException toException(final ResponseAPDU apdu) {
    return new EIDSWException(apdu);
  }

  @Override
  public String toString() {
    return "CardClient{" + "card=" + card + ", channel=" + channel + '}';
  }

  /**
   * SELECT P2 values, 0 for FCI and 4 for FCP; parseSelectResponse accepts either template
   * whichever was requested.
   */
  protected enum SelectP2 { FCI(0), FCP(4); private final int p2; SelectP2(final int p2) {this.p2 = p2;} }

  /**
   * Pairs a selected path with its parsed control; selectFile and selectMF compare the path by
   * contents using Arrays.equals.
   */
  private final static class LastSelectCommand {
    private final byte[] path;
    private final FileControl control;

    public LastSelectCommand(final byte[] path, final FileControl control) {
      this.path = path;
      this.control = control;
    }

  }

}
