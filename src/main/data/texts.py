"""Writes the texts /t0 and the language list /l into ../resources.

Every file src/main/data/texts*.txt is merged: lines "id<TAB>text" ("#" lines and blank lines
are skipped), "\\n" in a text is a line break. An id may be defined once only.
/t0 = u16 count, then for every id 0..count-1 a u16 length and the ISO-8859-1 bytes (unlisted
ids are empty). /l = u8 count, then per language a u16 length and its name.
"""
import glob
import os
import struct

from core import OUT

HERE = os.path.dirname(os.path.abspath(__file__))


def read_texts():
    texts = {}
    for path in sorted(glob.glob(os.path.join(HERE, 'texts*.txt'))):
        with open(path, encoding='utf-8') as f:
            for number, line in enumerate(f, 1):
                line = line.rstrip('\n')
                if not line.strip() or line.startswith('#'):
                    continue
                key, _, text = line.partition('\t')
                tid = int(key)
                if tid in texts:
                    raise SystemExit('%s:%d: text %d defined twice' % (path, number, tid))
                texts[tid] = text.replace('\\n', '\n').encode('iso-8859-1')
    return texts


def main():
    texts = read_texts()
    count = max(texts) + 1
    out = bytearray(struct.pack('>H', count))
    for tid in range(count):
        b = texts.get(tid, b'')
        out += struct.pack('>H', len(b)) + b
    with open(os.path.join(OUT, 't0'), 'wb') as f:
        f.write(out)
    name = 'English'.encode('iso-8859-1')
    with open(os.path.join(OUT, 'l'), 'wb') as f:
        f.write(struct.pack('>BH', 1, len(name)) + name)


if __name__ == '__main__':
    main()
