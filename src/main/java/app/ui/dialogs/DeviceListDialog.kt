/*
 * Lists the account's devices in a focusable leanback grid and lets the user disable any device
 * except the one this app runs on. The constructor identifies the current device by comparing
 * uuids with ApiAuth.deviceUuid(), moves it to the end of the list and hands the list to the
 * adapter. DeviceDisableListener wraps the caller's disable callback, so choosing a device both
 * reports it and closes the dialog. View holders only ever receive that wrapper.
 */
package app.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import api.ApiAuth
import formatters.TimeFormatter
import ua.lormelor.androidtv.old.R
import ua.lormelor.common.models.Device

class DeviceListDialog(
    context: Context,
    devices: List<Device>,
    onDisable: (device: Device) -> Unit
) : Dialog(context, R.style.MyDialogTheme) {
    private val grid: VerticalGridView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_devices, null, false)
        setContentView(view)
        // Other devices first, the current one last
        val otherDevices = devices.filter { it.uuid != ApiAuth.deviceUuid() }
        val currentDevice = devices.filter { it.uuid == ApiAuth.deviceUuid() }
        // Both filters keep the input order, so [A(current), B, C] becomes [B, C, A]. If several
        // entries share the current uuid, all of them move to the end.
        val orderedDevices = buildList {
            addAll(otherDevices)
            addAll(currentDevice)
        }
        // Show in the grid
        val listener = DeviceDisableListener(onDisable, this)
        val adapter = DeviceAdapter(orderedDevices, listener)
        grid = view.findViewById(R.id.grid)
        grid.adapter = adapter
    }

    override fun show() {
        super.show()
        // Focus is requested after super.show(), so the grid that is now on screen takes D-pad
        // focus from the start.
        grid.requestFocus()
    }

    class DeviceAdapter(
        private val list: List<Device>,
        private val onDisable: (device: Device) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = list[position]
            // The cast holds because onCreateViewHolder builds nothing but DeviceViewHolder.
            val itemHolder = holder as DeviceViewHolder
            itemHolder.bind(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
            return DeviceViewHolder(view, onDisable)
        }

        private class DeviceViewHolder(
            itemView: View,
            private val onDisable: (device: Device) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {
            fun bind(device: Device) {
                // This is computed on each bind rather than stored, because holders are reused for
                // different positions.
                val isCurrent = device.uuid == ApiAuth.deviceUuid()
                // Set name
                itemView.findViewById<TextView>(R.id.device_name).apply {
                    text = device.name
                    setTextColor(
                        if (isCurrent) ResourcesCompat.getColor(
                            itemView.resources,
                            R.color.colorPrimary,
                            itemView.context.theme
                        ) else Color.WHITE
                    )
                }
                // Set active / update time
                itemView.findViewById<TextView>(R.id.device_time).apply {
                    text = if (isCurrent) itemView.context.getString(R.string.current_device)
                    else TimeFormatter.format(device.update)
                }
                // Set disable button
                itemView.findViewById<TextView>(R.id.disable_button).apply {
                    // Both branches set alpha and the click listener because a recycled holder may
                    // still carry the state of the device it showed before. The current device
                    // gets a dimmed button whose click does nothing.
                    if (isCurrent) {
                        alpha = 0.5f
                        setOnClickListener(::ignoreClick)
                    } else {
                        alpha = 1.0f
                        setOnClickListener { onDisableClick(device, it) }
                    }
                }
            }

            private fun onDisableClick(device: Device, view: View) {
                onDisable.invoke(device)
            }

            private fun ignoreClick(view: View) {
            }
        }
    }

    /**
     * Turns the caller's callback into a function object that forwards the device and then
     * dismisses the owning dialog, so a single disable click closes the list.
     */
    private class DeviceDisableListener(
        private val onDisable: (device: Device) -> Unit,
        private val dialog: DeviceListDialog
    ) : (Device) -> Unit {
        override fun invoke(device: Device) {
            onDisable.invoke(device)
            dialog.dismiss()
        }
    }
}
