/*
 * Lets EditRecordingActivity's crop run under Robolectric by shadowing MediaExtractor and
 * MediaMuxer with mp4parser. The extractor serves a file's AAC samples with times built from their
 * durations, and the muxer gathers written frames as ADTS and turns them into an .m4a on stop. The
 * test builds an 8 s source, crops it from 2 s to 5 s through the screen, and checks the new
 * recording's duration, its rebased key moments, its file length and its Room row, and that the
 * original is unchanged.
 */
package com.brisanex.audiorecorder.playback;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static com.brisanex.audiorecorder.TestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.widget.SeekBar;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.EditRecordingActivity;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.room.Recording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.muxer.MemoryDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackCropTest.Mp4Extractor.class, PlaybackCropTest.Mp4Muxer.class})
public class PlaybackCropTest {

    /*
     * The host's part: Android's MediaExtractor and MediaMuxer are native code, which Robolectric
     * does not have. These stand in for them on MPEG-4 AAC files, read and written with mp4parser.
     */

    private static final List<Integer> ADTS_SAMPLE_RATES = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000, 7350);

    @Implements(MediaExtractor.class)
    public static class Mp4Extractor {
        /**
         * Only the first track is read; index is the current sample, which seekTo, advance and the
         * read calls share.
         */
        private List<org.mp4parser.muxer.Sample> samples;
        private long[] timesUs;
        private MediaFormat format;
        private int index;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            Track track = MovieCreator.build(path).getTracks().get(0);
            AudioSampleEntry entry = (AudioSampleEntry) track.getSampleEntries().get(0);
            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, (int) entry.getSampleRate(), entry.getChannelCount());
            samples = track.getSamples();
            timesUs = new long[samples.size()];
            long time = 0;
            for (int i = 0; i < timesUs.length; i++) {
                // Start times are running sums of sample durations converted to microseconds; with
                // 64 ms samples they are 0, 64000, 128000 and so on.
                timesUs[i] = time * 1_000_000 / track.getTrackMetaData().getTimescale();
                time += track.getSampleDurations()[i];
            }
        }

        @Implementation
        protected int getTrackCount() {
            return 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int track) {
            return format;
        }

        @Implementation
        protected void selectTrack(int track) {
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Lands on the last sample starting at or before timeUs, ignoring the mode:
            // seekTo(2_000_000) stops at index 31, which starts at 1,984,000 µs.
            index = 0;
            while (index + 1 < timesUs.length && timesUs[index + 1] <= timeUs) index++;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Past the last sample it returns -1, as the platform does at end of stream.
            if (index >= samples.size()) return -1;
            ByteBuffer sample = samples.get(index).asByteBuffer();
            buffer.position(offset);
            buffer.put(sample);
            // flip sets the limit to the end of the copied sample, and the position goes back to
            // offset, so remaining() is the sample's byte count.
            buffer.flip().position(offset);
            return buffer.remaining();
        }

        @Implementation
        protected long getSampleTime() {
            return index < timesUs.length ? timesUs[index] : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            // Every sample is reported as a sync sample.
            return MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        protected boolean advance() {
            // Moves on and reports whether a sample remains; getSampleTime then returns -1 at the
            // end.
            return ++index < samples.size();
        }

        @Implementation
        protected void release() {
        }
    }

    @Implements(MediaMuxer.class)
    public static class Mp4Muxer {
        private String path;
        private MediaFormat format;
        /**
         * Frames collect here in memory; nothing is written to path until stop.
         */
        private final ByteArrayOutputStream adts = new ByteArrayOutputStream();

        @Implementation
        protected void __constructor__(String path, int outputFormat) {
            this.path = path;
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            // A single track is assumed; its format supplies the sample rate and channel count for
            // every frame's header.
            this.format = format;
            return 0;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
            // Only info.size bytes from info.offset are taken; info's presentation time is not
            // used, so output timing comes from the frame count alone.
            byte[] frame = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(frame);
            adts.write(adtsFrame(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), frame));
        }

        @Implementation
        protected void stop() throws IOException {
            // The whole ADTS stream is turned into an .m4a at the path given to the constructor.
            writeM4a(new File(path), adts.toByteArray());
        }

        @Implementation
        protected void release() {
        }
    }

    /** An AAC-LC frame with its ADTS header. */
    private static byte[] adtsFrame(int sampleRate, int channels, byte[] frame) {
        // The frame length field counts the 7-byte header. The rate index is the sample rate's
        // position in ADTS_SAMPLE_RATES, so the rate must be listed. For 16 kHz mono with 4 data
        // bytes, length is 11, the index is 8, and the third to sixth bytes come out as 0x60,
        // 0x40, 0x01 and 0x7F.
        int length = frame.length + 7;
        int rateIndex = ADTS_SAMPLE_RATES.indexOf(sampleRate);
        // The channel count and the 13-bit length are split across byte boundaries by the shifts;
        // copyOf pads the header to the full length, and the data goes in after it.
        byte[] out = Arrays.copyOf(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) ((1 << 6) | (rateIndex << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (length >> 11)), (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F),
                (byte) 0xFC}, length);
        System.arraycopy(frame, 0, out, 7, frame.length);
        return out;
    }

    private static void writeM4a(File file, byte[] adts) throws IOException {
        Movie movie = new Movie();
        // AACTrackImpl reads the ADTS stream into a track, and DefaultMp4Builder writes it as an
        // MPEG-4 container.
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    private static long durationMs(String path) throws IOException {
        Track track = MovieCreator.build(path).getTracks().get(0);
        // Track duration in timescale units is scaled to milliseconds: 125 frames of 1024 samples
        // at 16000 give 8000.
        return track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
    }

    @Test
    public void cropSavesTheChosenPartWithItsKeyMomentsAsANewRecording() throws Exception {
        // 8 s of 16 kHz mono AAC: 125 frames of 1024 samples (64 ms each).
        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "r4.m4a");
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < 125; i++) {
            // Each frame carries four data bytes whose first byte is the frame number, so no two
            // frames are alike.
            adts.write(adtsFrame(16000, 1, new byte[] {(byte) i, 0x21, 0x10, 0x04}));
        }
        writeM4a(source, adts.toByteArray());
        assertEquals(8000, durationMs(source.getAbsolutePath()));

        ArrayList<KeyMoment_Model> moments = new ArrayList<>(Arrays.asList(new KeyMoment_Model("k1", 1000, "intro"),
                new KeyMoment_Model("k2", 3000, "verse"), new KeyMoment_Model("k3", 6000, "outro")));
        // The local Room load runs off the main thread before the recording is added.
        offMain(() -> {
            DataHandler.getInstance().loadDataFromLocalDb();
            return null;
        });
        DataHandler.getInstance().addNewRecording(new Recording("r4", "Choir", null, "Hall", "", 8000,
                source.getAbsolutePath(), "", "", "2026-05-02T10:00:00", false, "", "", false, false, 0, moments));

        EditRecordingActivity activity = Robolectric.buildActivity(EditRecordingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditRecordingActivity.class).putExtra("recordingId", "r4")).setup().get();
        ((SeekBar) activity.findViewById(R.id.end_seekbar)).setProgress(5000);
        ((SeekBar) activity.findViewById(R.id.start_seekbar)).setProgress(2000);
        activity.findViewById(R.id.crop_button).performClick();
        idle(100);
        // The crop button opens a confirmation dialog tagged "dialog", and its OK button starts
        // the crop.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.button_ok).performClick();
        // Polls for up to 60 s, running the main looper and sleeping so the crop's background work
        // can go on until the activity finishes.
        for (long end = System.currentTimeMillis() + 60_000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            idle(25);
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());

        Recording_Model cropped = null;
        for (Recording_Model model : DataHandler.getInstance().getRecordingModels().values()) {
            // Whichever model is not r4 is the cropped recording.
            if (!model.uuid.equals("r4")) cropped = model;
        }
        assertNotNull(cropped);
        assertEquals(3000, cropped.duration);
        // Only the moment at 3000 falls inside 2000–5000, and it is rebased to 1000; those at 1000
        // and 6000 are dropped.
        assertEquals(1, cropped.keyMoments.size());
        assertEquals(1000, cropped.keyMoments.get(0).timestamp);
        assertEquals("verse", cropped.keyMoments.get(0).note);
        // The file holds the 47 frames of 64 ms that start from 2.048 s to 4.992 s.
        assertEquals(3008, durationMs(cropped.localLocation));
        String croppedId = cropped.uuid;
        // The cropped recording's Room row is written later, so it is polled for with the same 60
        // s limit.
        for (long end = System.currentTimeMillis() + 60_000;
             offMain(() -> DataHandler.getInstance().getAppDatabase().recordingDao().findById(croppedId)) == null
                     && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(3000, offMain(() -> DataHandler.getInstance().getAppDatabase().recordingDao().findById(croppedId)).duration);

        Recording_Model original = DataHandler.getInstance().getRecordingModels().get("r4");
        // Cropping saves a new recording and leaves the original's duration and key moments as
        // they were.
        assertEquals(8000, original.duration);
        assertEquals(3, original.keyMoments.size());
    }
}
