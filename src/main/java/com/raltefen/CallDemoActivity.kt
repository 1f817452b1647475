package com.raltefen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.raltefen.databinding.ActivityCallBinding

/**
 * DEBUG demo of the call screen for the demo lab: the activity_call UI with local controls only.
 * Nobody is called, and nothing is sent, stored or captured.
 */
class CallDemoActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCallBinding
    private val ui = Handler(Looper.getMainLooper())
    private var video = false
    private var group = false
    private var muted = false
    private var cameraOff = false
    private var speaker = false
    private var front = true
    private var startedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(PREVIEW_ID)
        if (intent.action == ACTION_DECLINE) return finish()
        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        video = intent.getBooleanExtra("IS_VIDEO", false)
        group = intent.getBooleanExtra("IS_GROUP", false)
        val kind = (if (group) "group " else "") + (if (video) "video call" else "voice call")
        binding.demoBanner.visibility = View.VISIBLE
        binding.demoBanner.text = "DEMO $kind - local only, nobody is called"
        binding.networkText.text = "Network: demo (not connected)"
        binding.routeText.text = "Demo call - no audio or video is sent"
        binding.callTitleText.text = if (group) "MFAH Demo Group" else "MFAH Test User"
        if (group) {
            binding.remoteVideoView.visibility = View.GONE
            binding.groupGrid.visibility = View.VISIBLE
            listOf("You", "Demo Member A", "Demo Member B", "Demo Member C").forEach { name ->
                binding.groupGrid.addView(TextView(this).apply {
                    text = name; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor("#222222"))
                }, GridLayout.LayoutParams().apply { width = resources.displayMetrics.widthPixels / 2; height = width * 3 / 4 })
            }
        }
        if (!video) {
            binding.localVideoView.visibility = View.GONE
            binding.remoteVideoView.visibility = View.GONE
            binding.toggleVideoBtn.visibility = View.GONE
            binding.flipCameraBtn.visibility = View.GONE
        }
        binding.toggleMicBtn.setOnClickListener { muted = !muted; it.alpha = if (muted) 0.4f else 1f }
        binding.toggleVideoBtn.setOnClickListener {
            cameraOff = !cameraOff
            it.alpha = if (cameraOff) 0.4f else 1f
            binding.localVideoView.visibility = if (cameraOff) View.INVISIBLE else View.VISIBLE
        }
        binding.toggleSpeakerBtn.setOnClickListener { speaker = !speaker; it.alpha = if (speaker) 1f else 0.5f }
        binding.flipCameraBtn.setOnClickListener { front = !front; binding.localVideoView.setMirror(front) }
        binding.endCallBtn.setOnClickListener { finish() }
        binding.declineCallBtn.setOnClickListener { finish() }
        binding.acceptCallBtn.setOnClickListener { answer() }
        if (intent.getBooleanExtra("INCOMING", false) && intent.action != ACTION_ANSWER) {
            binding.controlsPanel.visibility = View.GONE
            binding.incomingPanel.visibility = View.VISIBLE
            binding.callStatusText.text = "Incoming $kind (demo)"
        } else {
            answer()
        }
    }

    private fun answer() {
        binding.incomingPanel.visibility = View.GONE
        binding.controlsPanel.visibility = View.VISIBLE
        binding.callStatusText.text = "Demo call in progress"
        startedAt = System.currentTimeMillis()
        ui.post(object : Runnable {
            override fun run() {
                val s = (System.currentTimeMillis() - startedAt) / 1000
                binding.callTimerText.text = String.format("%02d:%02d", s / 60, s % 60)
                ui.postDelayed(this, 1000)
            }
        })
    }

    override fun onDestroy() {
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val PREVIEW_ID = 4711
        private const val CHANNEL = "mfah_demo_calls"
        private const val ACTION_ANSWER = "com.raltefen.demo.ANSWER"
        private const val ACTION_DECLINE = "com.raltefen.demo.DECLINE"

        fun intent(context: Context, video: Boolean, group: Boolean, incoming: Boolean): Intent =
            Intent(context, CallDemoActivity::class.java).putExtra("IS_VIDEO", video).putExtra("IS_GROUP", group).putExtra("INCOMING", incoming)

        /** An incoming-call notification from the test user whose buttons open this demo screen. */
        fun showNotificationPreview(context: Context, video: Boolean) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel(CHANNEL, "MFAH demo calls", NotificationManager.IMPORTANCE_HIGH))
            fun pending(action: String?, code: Int) = PendingIntent.getActivity(
                context, code, intent(context, video, false, true).setAction(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val caller = Person.Builder().setName("MFAH Test User").setImportant(true).build()
            manager.notify(PREVIEW_ID, NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.mfah_logo)
                .setContentTitle("Incoming ${if (video) "Video" else "Voice"} Call (demo)")
                .setContentText("Call from MFAH Test User - local preview")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pending(null, 1))
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, pending(ACTION_DECLINE, 2), pending(ACTION_ANSWER, 3)))
                .build())
        }
    }
}
