# Build step: aapt puts attr at type 1, but the given R.java has drawable = 0x7f01 and
# mipmap = 0x7f02. This turns the type ids of the resource apk's table by one (attr last) and
# reorders the type names to match, so the given ids resolve.
import struct, sys, zipfile

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    items = [(i, z.read(i.filename)) for i in z.infolist()]
for info, data in items:
    if info.filename != 'resources.arsc':
        continue
    d = bytearray(data)
    off = 12 + struct.unpack_from('<I', d, 16)[0]      # the package, after the value strings
    end = off + struct.unpack_from('<I', d, off + 4)[0]
    types = off + struct.unpack_from('<I', d, off + 268)[0]   # typeStrings
    n = struct.unpack_from('<I', d, types + 8)[0]
    start = types + struct.unpack_from('<I', d, types + 20)[0]
    size = types + struct.unpack_from('<I', d, types + 4)[0]
    offs = [struct.unpack_from('<I', d, types + 28 + 4 * i)[0] for i in range(n)] + [size - start]
    strs = [bytes(d[start + offs[i]:start + offs[i + 1]]) for i in range(n)]
    strs = strs[1:] + strs[:1]
    pos = 0
    for i, s in enumerate(strs):
        struct.pack_into('<I', d, types + 28 + 4 * i, pos)
        d[start + pos:start + pos + len(s)] = s
        pos += len(s)
    c = off + struct.unpack_from('<H', d, off + 2)[0]
    while c < end:
        t, hs, sz = struct.unpack_from('<HHI', d, c)
        if t in (0x0201, 0x0202):
            d[c + 8] = n if d[c + 8] == 1 else d[c + 8] - 1
        c += sz
    data = bytes(d)
    items = [(info, data) if i is info else (i, x) for i, x in items]
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in items:
        z.writestr(info, data)
