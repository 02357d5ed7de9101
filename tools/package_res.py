#!/usr/bin/env python3
"""Packages src/main/res and the manifest with Debian's aapt into target/accmobile.ap_.

library/R.java gives type id 0x01 to anim and 0x03 to attr, but aapt 1 insists that attr is type 0x01.
So aapt runs on a copy of res/ whose public.xml has the two type ids exchanged, and the packaged
resources.arsc and binary XML files are then patched back: every 0x7f01xxxx id becomes 0x7f03xxxx and
the other way round, so that each resource has the id R.java gives it.
Usage: package_res.py FRAMEWORK_RES_APK OUT_AP
"""
import os, re, shutil, struct, subprocess, sys, zipfile

SWAP = {1: 3, 3: 1}


def swap_id(v):
    if v >> 24 == 0x7f and (v >> 16) & 0xff in SWAP:
        return (v & 0xff00ffff) | (SWAP[(v >> 16) & 0xff] << 16)
    return v


def patch_u32(b, off):
    struct.pack_into('<I', b, off, swap_id(struct.unpack_from('<I', b, off)[0]))


def patch_value(b, off):
    # Res_value: size u16, res0 u8, dataType u8, data u32; references (1) and attributes (2) hold ids
    if b[off + 3] in (1, 2):
        patch_u32(b, off + 4)


def patch_string_pool_swap(b, off, i, j):
    # exchanges strings i and j of a string pool by exchanging their offsets
    header_size = struct.unpack_from('<H', b, off + 2)[0]
    base = off + header_size
    oi, oj = struct.unpack_from('<II', b, base + 4 * i)[0], struct.unpack_from('<I', b, base + 4 * j)[0]
    struct.pack_into('<I', b, base + 4 * i, oj)
    struct.pack_into('<I', b, base + 4 * j, oi)


def patch_type_chunk(b, off):
    header_size, = struct.unpack_from('<H', b, off + 2)
    entry_count, entries_start = struct.unpack_from('<II', b, off + 12)
    for k in range(entry_count):
        eo, = struct.unpack_from('<I', b, off + header_size + 4 * k)
        if eo == 0xffffffff:
            continue
        e = off + entries_start + eo
        size, flags = struct.unpack_from('<HH', b, e)
        if flags & 1:  # a bag: parent, count, then (name, value) pairs
            patch_u32(b, e + 8)
            count, = struct.unpack_from('<I', b, e + 12)
            m = e + size
            for _ in range(count):
                patch_u32(b, m)
                patch_value(b, m + 4)
                m += 12
        else:
            patch_value(b, e + size)


def patch_arsc(b):
    header_size, = struct.unpack_from('<H', b, 2)
    off = header_size
    while off < len(b):
        ctype, hsize, csize = struct.unpack_from('<HHI', b, off)
        if ctype == 0x0200:  # package
            type_strings, = struct.unpack_from('<I', b, off + 268)
            patch_string_pool_swap(b, off + type_strings, 0, 2)
            p = off + hsize
            while p < off + csize:
                t, th, ts = struct.unpack_from('<HHI', b, p)
                if t in (0x0201, 0x0202):  # type, type spec: the id byte follows the header
                    b[p + 8] = SWAP.get(b[p + 8], b[p + 8])
                    if t == 0x0201:
                        patch_type_chunk(b, p)
                p += ts
        off += csize


def patch_xml(b):
    off = struct.unpack_from('<H', b, 2)[0]
    while off < len(b):
        ctype, hsize, csize = struct.unpack_from('<HHI', b, off)
        if ctype == 0x0180:  # resource map: the id of each attribute name
            for p in range(off + hsize, off + csize, 4):
                patch_u32(b, p)
        elif ctype == 0x0102:  # start element
            ext = off + hsize
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', b, ext + 8)
            for k in range(attr_count):
                patch_value(b, ext + attr_start + k * attr_size + 12)
        off += csize


def main(framework, out):
    work = os.path.join(os.path.dirname(out), 'res-swapped')
    shutil.rmtree(work, ignore_errors=True)
    shutil.copytree('src/main/res', work)
    public = os.path.join(work, 'values', 'public.xml')
    text = open(public).read()
    text = re.sub(r'(type="(anim|attr)"[^>]*id="0x7f)0([13])', lambda m: m.group(1) + '0' + str(SWAP[int(m.group(3))]), text)
    open(public, 'w').write(text)
    raw = out + '.raw'
    subprocess.run(['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml', '-S', work, '-I', framework, '-F', raw], check=True)
    with zipfile.ZipFile(raw) as zin, zipfile.ZipFile(out, 'w') as zout:
        for info in zin.infolist():
            data = bytearray(zin.read(info))
            if info.filename == 'resources.arsc':
                patch_arsc(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                patch_xml(data)
            zout.writestr(info, bytes(data))
    os.remove(raw)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
