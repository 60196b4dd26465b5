#!/usr/bin/env python3
"""Stand-in for the magnetic stripe card reader hardware; not the reader itself.

It opens a pseudo-terminal in raw mode, links its slave at a path (the JNI connector's device
node), answers the service's framed commands and sends the swipes typed on its standard input in
the layouts that PrepCardDataParse reads. It does no real TDES or AES: at security levels 3-4 the
"encrypted" tracks are the padded tracks scrambled with bytes derived from the KSN; the service
only carries those bytes.

Commands on standard input, one a line:
  swipe [iso|aamva|jis1|jis2] T1|T2|T3   tracks as on the stripe, sentinels included;
                                         an empty field is an absent track, '!' an unreadable one
  unplug | plug | quit
"""
import argparse
import hashlib
import os
import pty
import select
import sys
import threading
import tty

STX, ETX, ACK, NAK = 0x02, 0x03, 0x06, 0x15
CLEAR_TYPES = {'iso': 0, 'jis2': 4, 'aamva': 8, 'jis1': 24}
ENHANCED_TYPES = {'iso': 0x80, 'aamva': 0x81, 'jis2': 0x85, 'jis1': 0x86}
ENCRYPTIONS = {'none': '0', 'tdes': '1', 'aes': '2'}
SERIAL_NUMBER = b'SN00000001'


def lrc(data):
    x = 0
    for b in data:
        x ^= b
    return x


def frame(body):
    data = bytes([STX]) + bytes(body) + bytes([ETX])
    return data + bytes([lrc(data)])


def say(text):
    print(text, flush=True)


class Reader:
    def __init__(self, args):
        self.link = args.link
        self.firmware = args.firmware.encode()
        self.level = args.level
        self.encryption = ENCRYPTIONS[args.encryption]
        self.has_sn = args.serial
        self.lock = threading.Lock()
        self.master = self.slave = None
        self.mode = '0'            # '0' out of OPOS mode, '1' decode, '2' raw
        self.challenge = None
        self.authenticated = False
        self.ksn_counter = 0

    # --- the link -------------------------------------------------------------------------

    def plug(self):
        with self.lock:
            if self.master is not None:
                return
            self.master, self.slave = pty.openpty()
            tty.setraw(self.slave)
            tty.setraw(self.master)
            if os.path.lexists(self.link):
                os.remove(self.link)
            os.symlink(os.ttyname(self.slave), self.link)
            self.mode = '0'
            self.challenge = None
            self.authenticated = False
        say('plugged in at %s -> %s' % (self.link, os.ttyname(self.slave)))

    def unplug(self):
        with self.lock:
            if self.master is None:
                return
            if os.path.lexists(self.link):
                os.remove(self.link)
            os.close(self.master)
            os.close(self.slave)
            self.master = self.slave = None
        say('unplugged')

    def send(self, data):
        with self.lock:
            if self.master is not None:
                os.write(self.master, data)

    # --- commands from the service --------------------------------------------------------

    def serve(self):
        while True:
            master = self.master
            if master is None:
                select.select([], [], [], 0.1)
                continue
            try:
                ready = select.select([master], [], [], 0.1)[0]
                if not ready:
                    continue
                data = os.read(master, 1024)
                # a command comes in one write: take what arrives until the line is quiet
                while select.select([master], [], [], 0.02)[0]:
                    data += os.read(master, 1024)
            except OSError:
                continue
            self.send(self.answer(data))

    def answer(self, cmd):
        if len(cmd) < 4 or cmd[0] != STX or cmd[-2] != ETX or lrc(cmd[:-1]) != cmd[-1]:
            say('bad frame %s: NAK' % cmd.hex())
            return bytes([NAK])
        kind, sub, rest = chr(cmd[1]), cmd[2], cmd[3:-2]
        if kind == 'R':
            return self.read_command(sub)
        if kind == 'M' and sub == 0x01 and rest in (b'1', b'2', b'0'):
            self.mode = chr(rest[0])
            say({'1': 'entered decode OPOS mode', '2': 'entered raw OPOS mode',
                 '0': 'left OPOS mode'}[self.mode])
            return bytes([ACK])
        if kind == 'S' and sub == ord('L') and rest in (b'\x010', b'\x011', b'\x012'):
            self.encryption = chr(rest[1])
            say('encryption set to %s' % self.encryption)
            return bytes([ACK])
        if kind == 'S' and sub == 0x80:
            ok = self.challenge is not None and len(rest) == 17 and rest[0] == 0x10
            self.challenge = None
            self.authenticated = self.authenticated or ok
            say('authentication reply: %s' % ('ACK' if ok else 'NAK'))
            return bytes([ACK if ok else NAK])
        if kind == 'S' and sub == 0x81:
            ok = self.authenticated and len(rest) in (9, 17) and rest[0] == len(rest) - 1
            self.authenticated = self.authenticated and not ok
            say('deauthentication reply: %s' % ('ACK' if ok else 'NAK'))
            return bytes([ACK if ok else NAK])
        if kind == 'S':
            say('setting %s: ACK' % cmd[2:-2].hex())
            return bytes([ACK])
        say('unknown command %s: NAK' % cmd.hex())
        return bytes([NAK])

    def read_command(self, sub):
        if sub == ord('"'):
            say('firmware: %s' % self.firmware.decode())
            return bytes([ACK]) + frame(self.firmware)
        if sub == ord('0'):
            say('head: serial number %s' % ('yes' if self.has_sn else 'no'))
            return bytes([ACK]) + frame([ord('0'), 1, 0x04 if self.has_sn else 0])
        if sub == 0x1f:
            settings = [ord(self.mode), ord('0') + self.level, ord(self.encryption)]
            say('settings: %s' % bytes(settings).hex())
            return bytes([ACK]) + frame([0x1f, len(settings)] + settings)
        if sub == ord('~'):
            say('security level: %d' % self.level)
            return bytes([ACK]) + frame([ord('~'), 1, ord('0') + self.level])
        if sub == ord('L'):
            say('encryption: %s' % self.encryption)
            return bytes([ACK]) + frame([ord('L'), 1, ord(self.encryption)])
        if sub == 0x80:
            self.challenge = os.urandom(26)
            say('challenge: %s' % self.challenge.hex())
            return bytes([ACK]) + frame(self.challenge)
        say('unknown read %02x: NAK' % sub)
        return bytes([NAK])

    # --- swipes ---------------------------------------------------------------------------

    def swipe(self, line):
        words = line.split(' ', 1)
        kind = 'iso'
        if words[0] in CLEAR_TYPES:
            kind, line = words[0], (words[1] if len(words) > 1 else '')
        fields = (line.split('|') + ['', '', ''])[:3]
        if kind == 'jis2':
            fields = ['', fields[0], '']
        if self.mode == '0':
            say('swipe went to the keyboard: the reader is not in OPOS mode')
            return
        if all(f == '' for f in fields):
            say('swipe has no track')
            return
        tracks = [None if f == '' else ('!' if f == '!' else self.with_check(i, f))
                  for i, f in enumerate(fields)]
        if self.level < 3:
            data = self.clear_layout(kind, tracks)
        else:
            data = self.enhanced_layout(kind, tracks)
        self.send(data)
        say('sent %s swipe: %d bytes' % (kind, len(data)))

    @staticmethod
    def with_check(index, chars):
        """The track's bytes: its characters and the check character after the end sentinel."""
        base, mask = (0x20, 0x3f) if index == 0 else (0x30, 0x0f)
        x = 0
        for c in chars.encode('latin-1'):
            x ^= (c - base) & mask
        return chars.encode('latin-1') + bytes([base + (x & mask)])

    def coded(self, index, track):
        """In raw OPOS mode a character goes as its undecoded value."""
        if self.mode != '2':
            return track
        base = 0x20 if index == 0 else 0x30
        return bytes((c - base) & 0xff for c in track)

    def clear_layout(self, kind, tracks):
        present = good = 0
        body = b''
        for i, t in enumerate(tracks):
            if t is None:
                good |= 8 << i
                continue
            present |= 1 << i
            if t != '!':
                good |= 8 << i
            data = b'' if t == '!' else self.coded(i, t)
            body += bytes([ord('1') + i, ord(' ') if t != '!' else ord('E'),
                           0x30 + (len(data) >> 4), 0x30 + (len(data) & 0x0f)]) + data + b'\r\n'
        return bytes([present | good, CLEAR_TYPES[kind]]) + body

    def enhanced_layout(self, kind, tracks):
        status = masked_present = byte9 = 0
        lengths = [0, 0, 0]
        masked = encrypted = hashes = b''
        self.ksn_counter += 1
        ksn = b'\xff\xff\x98\x76\x54\x32\x10' + self.ksn_counter.to_bytes(3, 'big')
        block = {'1': 8, '2': 16}.get(self.encryption)
        for i, t in enumerate(tracks):
            if t == '!':
                continue
            status |= 1 << i
            if t is None:
                continue
            lengths[i] = len(t)
            masked_present |= 1 << i
            masked += self.coded(i, self.mask(i, t))
            if block:
                byte9 |= 1 << i          # encrypted track present
                encrypted += scramble(t + bytes(-len(t) % block), ksn)
            byte9 |= 8 << i              # hash present
            hashes += hashlib.sha1(t).digest()
        if self.has_sn:
            masked_present |= 0x80
        body = bytes([ENHANCED_TYPES[kind], status] + lengths
                     + [masked_present, byte9 | 0x80])   # 0x80: the KSN follows
        body += masked + encrypted + hashes + (SERIAL_NUMBER if self.has_sn else b'') + ksn
        # the two length bytes count the bytes between them and ETX, high byte first
        data = bytes([STX, len(body) >> 8, len(body) & 0xff]) + body + bytes([ETX])
        return data + bytes([lrc(data)])

    @staticmethod
    def mask(index, track):
        """Shows the account number's first 4 and last 4 digits, the others as '*'."""
        start, sep = {0: (2, b'^'), 1: (1, b'=')}.get(index, (0, None))
        end = track.find(sep) if sep else -1
        if end - start <= 8:
            return track
        shown = track[:start + 4] + b'*' * (end - start - 8) + track[end - 4:]
        return Reader.with_check(index, shown[:-1].decode('latin-1'))


def scramble(data, ksn):
    stream = b''
    n = 0
    while len(stream) < len(data):
        stream += hashlib.sha256(ksn + n.to_bytes(4, 'big')).digest()
        n += 1
    return bytes(a ^ b for a, b in zip(data, stream))


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the MSR card reader hardware.')
    parser.add_argument('--link', default='/tmp/msr-reader',
                        help='path of the link to the terminal (the jpos.xml connector)')
    parser.add_argument('--firmware', default='V1.68', help='firmware version text')
    parser.add_argument('--level', type=int, default=1, choices=[1, 2, 3, 4],
                        help='security level')
    parser.add_argument('--encryption', default='aes', choices=sorted(ENCRYPTIONS))
    parser.add_argument('--serial', action='store_true', help='the reader has a serial number')
    reader = Reader(parser.parse_args())
    reader.plug()
    threading.Thread(target=reader.serve, daemon=True).start()
    try:
        for line in sys.stdin:
            line = line.rstrip('\r\n')
            word = line.split(' ', 1)[0]
            if word == 'swipe':
                reader.swipe(line[len('swipe '):])
            elif word == 'unplug':
                reader.unplug()
            elif word == 'plug':
                reader.plug()
            elif word == 'quit':
                break
            elif word:
                say('unknown command: %s' % word)
    except KeyboardInterrupt:
        pass
    reader.unplug()


if __name__ == '__main__':
    main()
