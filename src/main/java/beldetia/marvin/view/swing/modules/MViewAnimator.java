/*
 * Spins the molecules shown in a view panel about per-molecule axes, driven by commands passed to
 * modfunc and queried through getSomething. An "animate" command adds or removes molecule indices
 * in animatedMolecules and animatedFlags. The init, animate and unmatched string commands then
 * call updateRotatorThread, which starts a background thread when the list is non-empty and drops
 * the thread reference when it is empty. That thread loops in run over advanceRotation, which
 * rotates each canvas, waits out the frame period, then derives new angles from elapsed time and
 * steps animation frames. The molecule list doubles as the lock for the shared animation state.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

public class MViewAnimator extends MarvinModule implements Runnable {
	private ViewPanel viewPanel;
	private Vector cachedList = null;
	/**
	 * Molecule indices, as Integer objects, in the order they were switched on; also the monitor
	 * that the synchronized blocks lock while they read or change the animation state.
	 */
	private Vector animatedMolecules = new Vector();
	// Spin parameters: [0] angular speed, [1..3] rotation axis
	private double[] defaultSpin;
	/**
	 * Per-molecule spin arrays laid out like defaultSpin and indexed by molecule; a null entry
	 * falls back to defaultSpin, and the array is created lazily at the panel's molecule count.
	 */
	private double[][] spinParams = null;
	/**
	 * Holds 1 at index n while molecule n is animated and 0 otherwise; Integer queries in
	 * getSomething read it.
	 */
	private short[] animatedFlags = null;
	/**
	 * Angle per molecule for the next frame, equal to speed times the seconds of the last step, so
	 * each frame applies an increment rather than a running total.
	 */
	private double[] angles = null;
	/**
	 * The run loop continues only while its own thread is the one stored here, so storing another
	 * thread or null ends that loop after its current step.
	 */
	private transient Thread rotatorThread = null;
	/**
	 * -1 steps every animated molecule on wall-clock time; a cloneForSaving copy may hold one
	 * molecule index, limiting stepping to it and advancing time by exact frame periods.
	 */
	private int targetIndex = -1;
	/**
	 * Millisecond timestamps of the previous and current step; their difference sets the next
	 * rotation angle.
	 */
	private long lastTime;
	private long currentTime;

	public MViewAnimator() {
		// The init command sets the default spin to 2π/10 per second, one turn in 10 seconds,
		// about the axis (0, 1, 0).
		modfunc("init");
	}

	/**
	 * Shares the panel, spin arrays and flag array with the source but clones the molecule list;
	 * angles becomes a zeroed array of the same length, and no thread is carried over.
	 */
	public MViewAnimator(MViewAnimator mViewAnimator) {
		this.viewPanel = mViewAnimator.viewPanel;
		this.cachedList = mViewAnimator.cachedList;
		this.animatedMolecules = (Vector) mViewAnimator.animatedMolecules.clone();
		this.defaultSpin = mViewAnimator.defaultSpin;
		this.spinParams = mViewAnimator.spinParams;
		if (mViewAnimator.angles != null)
			this.angles = new double[mViewAnimator.angles.length];
		else
			this.angles = null;
		this.animatedFlags = mViewAnimator.animatedFlags;
		this.targetIndex = mViewAnimator.targetIndex;
		this.lastTime = mViewAnimator.lastTime;
		this.currentTime = mViewAnimator.currentTime;
	}

	/**
	 * "getAnimated" returns the animated indices joined by commas in switch-on order, for example
	 * "2,0"; "spinAnimLengthN" returns frames per full turn for molecule N; an Integer n tells
	 * whether molecule n is flagged; anything else yields null.
	 */
	public Object getSomething(Object object) {
		if (object instanceof String) {
			String s = (String) object;
			if (s.equals("getAnimated")) {
				StringBuffer stringbuffer = new StringBuffer();
				synchronized (this.animatedMolecules) {
					int i = this.animatedMolecules.size();
					if (i > 0) {
						for (int index = 0; index < i; index++) {
							if (index > 0)
								stringbuffer.append(",");
							stringbuffer.append(this.animatedMolecules.elementAt(index));
						}
					}
				}
				return stringbuffer.toString();
			}
			if (s.startsWith("spinAnimLength")) {
				double[] spin = null;
				int i = -1;
				try {
					// The rest is the molecule index, and a non-number answers 0.
					i = Integer.parseInt(s.substring("spinAnimLength".length()));
				} catch (NumberFormatException numberformatexception) {
					return new Integer(0);
				}
				if (this.spinParams != null)
					spin = this.spinParams[i];
				if (spin == null)
					spin = this.defaultSpin;
				int frames = 0;
				// With 25 frames per second and the default speed of 2π/10, one turn takes
				// round(2π·25/(2π/10)) = 250 frames.
				double fps = this.viewPanel.getAnimFPS();
				// A stopped spin has no length.
				if (fps > 0.0 && spin[0] > 0.0)
					frames = ((int)
						(Math.round((2 * Math.PI * fps / spin[0]))));
				return new Integer(frames);
			}
		} else if (object instanceof Integer) {
			int i = ((Integer) object).intValue();
			// Reading the field once into a local means the null check, the length check and the
			// read all see the same array.
			short[] flags = this.animatedFlags;
			if (flags != null
			    && i < flags.length)
				return new Boolean(flags[i] != 0);
			return new Boolean(false);
		}
		return null;
	}

	/**
	 * Takes a ViewPanel to attach, a string command, or an Object[] holding a molecule index and
	 * then either a spin array or the keyword "stopSpin" or "quantSpin"; returns the copy for
	 * cloneForSaving and null otherwise.
	 */
	public Object modfunc(Object object) {
		if (object instanceof ViewPanel)
			this.viewPanel = (ViewPanel) object;
		else if (object instanceof String) {
			String s = (String) object;
			// Clears the list and flags and restores the default spin, then falls through to the
			// thread update below, which drops the thread because the list is now empty.
			if (s.equals("init")) {
				synchronized (this.animatedMolecules) {
					this.cachedList = null;
					this.animatedMolecules.removeAllElements();
					this.animatedFlags = null;
					this.rotatorThread = null;
					this.defaultSpin = (new double[] { 2 * Math.PI / 10, 0.0,
									   1.0, 0.0 });
				}
			} else if (s.equals("destroy")) {
				synchronized (this.animatedMolecules) {
					this.cachedList = null;
					this.animatedMolecules.removeAllElements();
					this.animatedFlags = null;
					this.rotatorThread = null;
				}
				return null;
			}
			// "off" is rewritten as "-1,-2,..." and "all" as "0,1,..." over every molecule, so
			// both reuse the token loop; with three molecules, "off" becomes "-1,-2,-3".
			if (s.startsWith("animate ")) {
				s = s.substring("animate ".length());
				synchronized (this.animatedMolecules) {
					if (s.equals("off")) {
						StringBuffer stringbuffer = new StringBuffer();
						for (int i = 0;
						     i < this.viewPanel.getMolCount(); i++) {
							if (i > 0)
								stringbuffer.append(",");
							stringbuffer.append(-i - 1);
						}
						s = stringbuffer.toString();
					} else if (s.equals("all")) {
						StringBuffer stringbuffer = new StringBuffer();
						for (int i = 0;
						     i < this.viewPanel.getMolCount(); i++) {
							if (i > 0)
								stringbuffer.append(",");
							stringbuffer.append(i);
						}
						s = stringbuffer.toString();
					}
					// Non-negative values switch animation on, -n-1 switches molecule n off
					StringTokenizer stringtokenizer
						= new StringTokenizer(s, ", \t\r\n");
					while (stringtokenizer.hasMoreTokens()) {
						try {
							int i = Integer.parseInt
								(stringtokenizer.nextToken());
							// For example, token -3 switches molecule 2 off and token 2 switches
							// it on.
							boolean switchOn = i >= 0;
							int molIndex = switchOn ? i : -i - 1;
							Integer integer = new Integer(molIndex);
							int position
								= this.animatedMolecules.indexOf(integer);
							// The view handler gets the state for every token, even when the list
							// already matches it.
							this.viewPanel.getViewHandler().setAnimated
								(molIndex, switchOn);
							ViewCanvas viewcanvas
								= this.viewPanel.getCanvas(molIndex);
							// Switching on a listed molecule or switching off an unlisted one
							// changes neither the list nor the flags.
							if (position < 0) {
								if (switchOn) {
									this.animatedMolecules
										.addElement(integer);
									// The flags are sized to the molecule count at first use, and
									// grown for a molecule beyond them.
									if (this.animatedFlags == null)
										this.animatedFlags = (new short
												      [this.viewPanel
													   .getMolCount()]);
									if (molIndex >= this.animatedFlags.length)
										this.animatedFlags = Arrays.copyOf
											(this.animatedFlags, molIndex + 1);
									this.animatedFlags[molIndex] = 1;
									viewcanvas.callback("startrot", null);
								}
							} else if (!switchOn) {
								this.animatedMolecules
									.removeElementAt(position);
								this.animatedFlags[molIndex] = 0;
								viewcanvas.callback("stoprot", null);
							}
						} catch (Exception exception) {
						}
					}
				}
			} else {
				// For example, "cloneForSaving2" targets molecule 2; the copy gets zeroed angles
				// sized to the molecule count and never has a thread of its own.
				if (s.startsWith("cloneForSaving")) {
					MViewAnimator copy
						= new MViewAnimator(this);
					try {
						// Without a valid index, targetIndex is -1 and the copy steps every
						// animated molecule.
						copy.targetIndex
							= Integer.parseInt(s.substring("cloneForSaving".length()));
					} catch (NumberFormatException numberformatexception) {
						copy.targetIndex = -1;
					}
					copy.angles
						= new double[this.viewPanel.getMolCount()];
					return copy;
				}
				// Steps one frame on this instance with fresh transform objects and returns before
				// the thread update.
				if (s.equals("next")) {
					this.advanceRotation(new CTransform3D(),
							     new DPoint3(0.0, 0.0, 0.0), null);
					return null;
				}
			}
			// Starts the rotator when molecules are animated and no thread is recorded, or drops
			// the reference when the list is empty.
			synchronized (this.animatedMolecules) {
				this.updateRotatorThread(false);
			}
		} else if (object instanceof Object[]) {
			Object[] objects = (Object[]) object;
			if (objects[0] instanceof Integer) {
				int i = ((Integer) objects[0]).intValue();
				synchronized (this.animatedMolecules) {
					if ("stopSpin".equals(objects[1]))
						this.checkSpinQuantization(i, true);
					else if ("quantSpin".equals(objects[1]))
						this.checkSpinQuantization(i, false);
					else {
						// A negative index replaces the default spin when an array is given and
						// then also writes molecule 0's entry, so {-1, s} makes s both the default
						// and molecule 0's spin.
						if (i < 0) {
							if (objects[1] != null)
								this.defaultSpin
									= (double[]) objects[1];
							i = 0;
						}
						if (this.spinParams == null)
							this.spinParams
								= new double[this.viewPanel
											 .getMolCount()][];
						// A null here clears the molecule's own spin so it falls back to
						// defaultSpin.
						this.spinParams[i]
							= (objects.length > 1
							   ? ((double[]) objects[1]) : null);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gives the molecule its own copy of defaultSpin when it has none, so the change below leaves
	 * the default alone. With stop it sets the speed to zero silently; otherwise it rounds the
	 * speed so a whole number of turns fits the canvas animation length and shows the outcome in a
	 * dialog.
	 */
	private void checkSpinQuantization(int molIndex, boolean stop) {
		String message = null;
		ViewCanvas viewcanvas = this.viewPanel.getCanvas(molIndex);
		double[] spin = null;
		if (this.spinParams != null)
			spin = this.spinParams[molIndex];
		if (spin == null) {
			spin = new double[this.defaultSpin.length];
			System.arraycopy(this.defaultSpin, 0, spin, 0,
					 this.defaultSpin.length);
			if (this.spinParams == null)
				this.spinParams
					= new double[this.viewPanel.getMolCount()][];
			this.spinParams[molIndex] = spin;
		}
		if (viewcanvas != null) {
			int animLength = viewcanvas.getAnimLength();
			if (stop)
				spin[0] = 0.0;
			else if (animLength > 0) {
				double fps = this.viewPanel.getAnimFPS();
				if (fps > 0.0) {
					// A length of 1 marks a plain spin, so the length becomes the frames in one
					// turn, for example 250 at 25 fps with speed 2π/10.
					if (animLength == 1 && spin[0] > 0.0)
						animLength = ((int)
							(Math.round(2 * Math.PI
								    * fps / spin[0])));
					// Round the speed so that a whole number of turns fits the animation
					int rotations
						= ((int)
						   (Math.round((animLength * spin[0]
						   / (2 * Math.PI * fps)))));
					// For example, fps 25, length 100 and speed 1.0 give turns =
					// round(100/(2π·25)) = round(0.64) = 1, so the speed becomes 2π·25/100 ≈
					// 1.571; if the turns round to 0, the speed becomes 0.
					double quantizedSpeed = (2 * Math.PI * fps * rotations / animLength);
					if (spin[0] != quantizedSpeed) {
						message
							= ("Number of rotations changed to the closest integer.\nOld value: "
							   + (spin[0] / fps / (2 * Math.PI) * animLength) + "/"
							   + animLength + " frames\n" + "New value: " + rotations
							   + "/" + animLength + " frames");
						spin[0] = quantizedSpeed;
					} else
						message = ("Number of rotations not changed.\nValue: "
							  + rotations + "/" + animLength + " frames");
				}
			}
		}
		// A stop stays silent; "Not spinning." covers a missing canvas, a length of 0 or less, or
		// a non-positive fps.
		if (!stop) {
			if (message == null)
				message = "Not spinning.";
			JOptionPane.showMessageDialog(null, message);
		}
	}

	/**
	 * Runs one frame in three phases. Under the lock it rotates each targeted canvas about its
	 * transformed center by the angle left from the last step; when synced, it also records the
	 * longest animation length and the first molecule's frame index. It then waits out the frame
	 * period without the lock, and finally, under the lock again, it sets new angles, advances
	 * frame indices and repaints.
	 */
	private void advanceRotation(CTransform3D ctransform3d, DPoint3 dpoint3,
				     Thread thread) {
		double fps = this.viewPanel.getAnimFPS();
		// At 25 fps the frame period is 40 ms, and a 2-second animation delay adds round(2·25) =
		// 50 idle frames to each cycle.
		int framePeriod = (int) (1000.0 / fps + 0.5);
		int delayFrames = (int) (this.viewPanel.getAnimDelay() * fps + 0.5);
		boolean sync = this.viewPanel.isAnimSync();
		int maxAnimLength = 0;
		int syncIndex = 0;
		synchronized (this.animatedMolecules) {
			for (int k = 0; k < this.animatedMolecules.size();
			     k++) {
				int molIndex = ((Integer) this.animatedMolecules
						 .elementAt(k)).intValue();
				if (this.targetIndex < 0
				    || this.targetIndex == molIndex) {
					ViewCanvas viewcanvas
						= this.viewPanel.getCanvas(molIndex);
					if (viewcanvas != null) {
						MDocument mdocument
							= (molIndex
								 < this.viewPanel
										 .getMolCount()
							   ? this.viewPanel
								     .getDocument(molIndex)
							   : null);
						double[] spin
							= (this.spinParams != null
							   ? this.spinParams[molIndex] : null);
						double angle
							= (molIndex < this.angles.length
							   ? this.angles[molIndex] : 0.0);
						// Without its own spin, a molecule uses the default only when its canvas
						// has animation length 1, and it is rotated only when its index has a
						// document within the molecule count.
						if (spin == null
						    && (viewcanvas.getAnimLength() == 1))
							spin = this.defaultSpin;
						if (mdocument != null && spin != null) {
							viewcanvas
								.calcTransformedCenter(dpoint3);
							ctransform3d
								.setRotation(spin[1], spin[2],
									     spin[3], angle);
							ctransform3d
								.setRotationCenter(dpoint3);
							viewcanvas.transform(ctransform3d);
						}
					}
				}
			}
			// Synced stepping gives every canvas the first listed molecule's frame index and the
			// longest length, so they all show the same frame.
			if (sync && this.targetIndex < 0) {
				for (int k = 0;
				     k < this.animatedMolecules.size(); k++) {
					int molIndex
						= ((Integer) this.animatedMolecules
								 .elementAt(k)).intValue();
					ViewCanvas viewcanvas
						= this.viewPanel.getCanvas(molIndex);
					int animLength = (viewcanvas != null
						     ? viewcanvas.getAnimLength() : 0);
					if (animLength > maxAnimLength)
						maxAnimLength = animLength;
				}
				if (this.animatedMolecules.size() > 0) {
					int firstIndex
						= ((Integer) this.animatedMolecules
								 .elementAt(0)).intValue();
					ViewCanvas viewcanvas
						= this.viewPanel.getCanvas(firstIndex);
					syncIndex = (viewcanvas != null
						     ? viewcanvas.getAnimIndex() : 0);
				}
			}
		}
		// A targeted copy advances time by exactly one frame period per call, keeping saved frames
		// evenly spaced whatever the real time; the live thread sleeps only for what remains of
		// the period.
		if (this.targetIndex >= 0)
			this.currentTime += framePeriod;
		else {
			this.currentTime = System.currentTimeMillis();
			// With a 40 ms period and 15 ms already passed, the thread sleeps 25 ms; a slow frame
			// does not sleep at all and keeps its longer measured time.
			int sleepTime = framePeriod - (int) (this.currentTime - this.lastTime);
			if (sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException interruptedexception) {
				}
				this.currentTime += sleepTime;
			}
		}
		synchronized (this.animatedMolecules) {
			// Seconds since the previous step; for example, 0.04 s at speed 2π/10 gives a next
			// angle of about 0.025 radians.
			double elapsed = 0.001 * (this.currentTime - this.lastTime);
			for (int k = 0; k < this.animatedMolecules.size();
			     k++) {
				int molIndex = ((Integer) this.animatedMolecules
						 .elementAt(k)).intValue();
				double[] spin = (this.spinParams != null
					       ? this.spinParams[molIndex] : null);
				if (spin == null)
					spin = this.defaultSpin;
				// The angles array grows to fit a molecule beyond its end, keeping the earlier
				// entries.
				if (molIndex >= this.angles.length) {
					double[] grown
						= new double[molIndex + 1];
					System.arraycopy(this.angles, 0, grown, 0,
							 this.angles.length);
					this.angles = grown;
				}
				this.angles[molIndex] = elapsed * spin[0];
			}
			this.lastTime = this.currentTime;
			// Frame stepping and repainting happen only for the live animation, not for a targeted
			// copy.
			if (this.targetIndex < 0) {
				for (int k = 0;
				     k < this.animatedMolecules.size();
				     k++) {
					int molIndex
						= ((Integer) this.animatedMolecules
								 .elementAt(k)).intValue();
					ViewCanvas viewcanvas
						= this.viewPanel.getCanvas(molIndex);
					int animLength = (viewcanvas != null
						     ? viewcanvas.getAnimLength() : 0);
					if (animLength > 1) {
						int animIndex = 0;
						if (sync) {
							animLength = maxAnimLength;
							animIndex = syncIndex;
						} else
							animIndex
								= viewcanvas.getAnimIndex();
						// The index wraps after the length plus the delay frames, so a length of
						// 100 with 50 delay frames cycles through 0 to 149.
						viewcanvas.setAnimIndex((animIndex + 1)
									% (animLength
									   + delayFrames));
					}
					if (molIndex < this.viewPanel.getMolCount())
						this.viewPanel.repaintMolComponent(molIndex);
				}
			}
		}
	}

	/**
	 * Zeroes the angles so the first step rotates nothing, sets both timestamps to now, and steps
	 * frames until this thread is no longer the one in rotatorThread.
	 */
	public void run() {
		Thread thread = Thread.currentThread();
		if (thread == null)
			return;
		this.angles = new double[this.viewPanel.getMolCount()];
		CTransform3D ctransform3d = new CTransform3D();
		DPoint3 dpoint3 = new DPoint3(0.0, 0.0, 0.0);
		this.currentTime = this.lastTime = System.currentTimeMillis();
		while (thread == this.rotatorThread)
			this.advanceRotation(ctransform3d, dpoint3, thread);
	}

	/**
	 * When forceRestart is true, a new thread is started even if one exists; the old thread ends at
	 * its next loop check.
	 */
	private void updateRotatorThread(boolean forceRestart) {
		// An empty list only drops the reference, and the running loop then ends at its next
		// check; modfunc calls this while holding the list lock, but readObject does not.
		if (this.animatedMolecules.size() == 0)
			this.rotatorThread = null;
		else if (this.rotatorThread == null || forceRestart) {
			this.rotatorThread = new Thread(this, "MRV-3d-rotator");
			this.rotatorThread.start();
		}
	}

	/**
	 * rotatorThread is transient, so it is null after deserialization and a fresh rotator is
	 * started here whenever molecules are listed.
	 */
	private void readObject(ObjectInputStream objectinputstream)
	    throws ClassNotFoundException, IOException {
		objectinputstream.defaultReadObject();
		this.updateRotatorThread(true);
	}
}
