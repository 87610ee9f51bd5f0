#!/bin/sh
# Makes the test media with ffmpeg (Debian package). The MPEG-4 clips are raw elementary
# streams; the tests write their own VO and VOL headers before the first VOP.
set -e
cd "$(dirname "$0")"
SRC="testsrc=size=320x240:rate=10,crop=w=80:h=64:x='n*3':y='n*2',format=yuv420p"
# the encoder's source pictures, 8 frames of planar YUV 4:2:0 (gzipped)
ffmpeg -v error -y -f lavfi -i "$SRC" -frames:v 8 -f rawvideo source.yuv
gzip -9 -n -f source.yuv
# one I picture and P pictures; then the same with AC prediction and four vectors
ffmpeg -v error -y -f lavfi -i "$SRC" -frames:v 8 -threads 1 -c:v mpeg4 -qscale:v 2 -g 100 -bf 0 \
  -flags +bitexact -f m4v plain.m4v
ffmpeg -v error -y -f lavfi -i "$SRC" -frames:v 8 -threads 1 -c:v mpeg4 -qscale:v 2 -g 100 -bf 0 \
  -flags +bitexact+aic+mv4 -f m4v acpred.m4v
# a 4 second clip, a key picture every second, for the player and the demo
ffmpeg -v error -y -f lavfi -i "testsrc=size=160x112:rate=10" -frames:v 40 -threads 1 -c:v mpeg4 \
  -qscale:v 4 -g 10 -bf 0 -flags +bitexact -f m4v clip.m4v
# sound: 8 kHz mono mu-law, and IMA ADPCM in a WAV file, with ffmpeg's own decoding of each
ffmpeg -v error -y -f lavfi -i "sine=frequency=440:sample_rate=8000:duration=4" -c:a pcm_mulaw -f mulaw tone.ulaw
ffmpeg -v error -y -f mulaw -ar 8000 -ac 1 -i tone.ulaw -f s16le tone-ulaw.pcm
gzip -9 -n -f tone.ulaw
ffmpeg -v error -y -f lavfi -i "sine=frequency=440:sample_rate=8000:duration=4" -c:a adpcm_ima_wav tone.wav
ffmpeg -v error -y -i tone.wav -f s16le tone-ima.pcm
