/*
 * Runs delayed callbacks, keeping up to thirty pending tasks in one list. Each task counts down
 * its own remaining time. process subtracts the elapsed quantum from every task, fires those that
 * reach zero and then sweeps out every task at zero. There are three task kinds: a Runnable tied
 * to an owner, a Method resolved in advance on a given object, and a method looked up by name on a
 * level fetched from Hub.Levels when it fires. When the list is full, adding a task evicts the
 * oldest one.
 */
package evvadex.enginea;

import evvadex.jewels.Hub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class DelayedCaller {
	private static final int MAX_TASK_NUMBER = 30;
	private List<BaseTask> mTasks = null;
	
	private abstract class BaseTask {
		/**
		 * Zero means the task has fired. The small default keeps a task with no delay pending
		 * until the next update, and the add methods turn a zero delay into this value for the
		 * same reason.
		 */
		public float time_remaining = 0.0001f;
		public BaseTask() {}
		/**
		 * Fires once the countdown crosses zero. A 0.5 delay with quanta of 0.3 leaves 0.2, then
		 * reaches -0.1, is clamped to 0 and calls call; after that, update returns false at once.
		 */
		public boolean update(float time_quant) {
			if (time_remaining == 0) return false;
			time_remaining -= time_quant;
        	if (time_remaining <= 0) {
        		time_remaining = 0;
        		call();
        		return true;
        	} else {
        		return false;
        	}
		}
		public abstract void call();
	};

	private class InlineTask extends BaseTask {
		public Runnable inline_method = null;
		public Object owner = null; //object to kill
		
		public InlineTask(Object obj, Runnable r_, float time) { 
			// With a null Runnable or owner the fields stay unset, so the task fires on its next
			// update and runs nothing.
			if (r_ == null || obj==null) return;
			owner = obj;
			time_remaining = time;
			inline_method = r_;
		};
		
		public void call() {
			if (inline_method != null) {
				inline_method.run();
				// Cleared after running, so a second call does nothing.
				inline_method = null;
			}
		}
	}
	
	private class SafeTask extends BaseTask {
		public Object[] args = null;
		public String obj = null;
		public String method = null;
		
		/**
		 * Arguments are copied into a new array. With none, args stays null, which
		 * getDeclaredMethod treats as no parameters and invoke as an empty argument list.
		 */
		public SafeTask(String o_, String m_, float time, Object... args_) { 
			if (args_.length>0) {
				args = new Object[args_.length];
				System.arraycopy(args_, 0, args, 0, args_.length);
			}
			method = m_;
			obj = o_;
			time_remaining = time;
		};

		public void call() {
			// The level is resolved by name only at firing time; if no level has that name, the
			// task just logs.
			BaseGameLevel o = Hub.Levels.get(obj); 
			if (o == null) {
				System.out.println("Object " + obj + "=null - method (" + method + "): no such object in LevelManager");
            } else {
            	Class[] param_types = null;
            	if (args != null) {
                	if (args.length > 0) param_types = new Class[args.length];
                	for (int n=0; n<args.length; n++) {
                		Class c = args[n].getClass();
                		// Boxed argument types are mapped to primitives, so the target must
                		// declare int rather than Integer, float rather than Float, and so on.
                		// Other arguments are matched by their exact runtime class.
                		if (c == Integer.class) c = int.class; else
        				if (c == Float.class) c = float.class; else
        				if (c == Boolean.class) c = Boolean.TYPE; else
        				if (c == Double.class) c = Double.TYPE; else
        				if (c == Short.class) c = Short.TYPE; else
        				if (c == Long.class) c = Long.TYPE; else
        				if (c == Byte.class) c = Byte.TYPE; else
        				if (c == Character.class) c = Character.TYPE;
                		param_types[n] = c;
                	}
                }
            	Method m = null;
            	try {
                	// getDeclaredMethod searches only the level's own runtime class, not its
                	// superclasses.
                	m = o.getClass().getDeclaredMethod(method, param_types);
				} catch (SecurityException e1) {
					System.out.println("Object " + o + " - method (" + method + "): SecurityException");
					return;
				} catch (NoSuchMethodException e1) {
					System.out.println("Object " + o + " has no such method (" + method + "@" + (args == null ? 0 : args.length) + ")");
					return;
				} catch (Exception e_) {
					System.out.println("Object " + o + " (" + method + "@" + (args == null ? 0 : args.length) + ") Exception: " + e_.getMessage());
					return;
				}
				try {
					// Exceptions thrown by the target arrive wrapped in InvocationTargetException
					// and are only logged; the task is still removed in the sweep.
					m.invoke(o, args);
				} catch (IllegalArgumentException e) {
					System.out.println("Object " + o + " - method (" + m + "): IllegalArgumentException");
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					System.out.println("Object " + o + " - method (" + m + "): IllegalAccessException");
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					System.out.println("Object " + o + " - method (" + m + "): InvocationTargetException");
					e.printStackTrace();
				}
            }
		}
	}

	private class Task extends BaseTask {
		public Object[] args = null;
		public Object obj = null;
		public Method method = null;
		
		public Task(Object o_, Method m_, float time, Object... args_) { 
			if (args_.length>0) {
				args = new Object[args_.length];
				System.arraycopy(args_, 0, args, 0, args_.length);
			}
			method = m_;
			obj = o_;
			time_remaining = time;
		};
		
		public void call() {
			try {
				method.invoke(obj, args);
			} catch (IllegalArgumentException e) {
				System.out.println("Object " + obj + " - method (" + method + "): IllegalArgumentException");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				System.out.println("Object " + obj + " - method (" + method + "): IllegalAccessException");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				System.out.println("Object " + obj + " - method (" + method + "): InvocationTargetException");
				e.printStackTrace();
			}
		}
	}; 
	
	public DelayedCaller() {
		mTasks = new LinkedList<BaseTask>();
	}
	
	/**
	 * Rejects only a null Runnable. The owner is stored so that killAllObjectTasks can match it.
	 */
	public boolean addInlineTask(Object owner, Runnable r_, float time) {
		if (time==0) time = 0.0001f;
		if (r_ == null) return false;
		if (mTasks.size() >= MAX_TASK_NUMBER) {
			mTasks.remove(0);
		}
		mTasks.add(new InlineTask(owner, r_, time));
		return true;
	}
	
	/* Safe tasks look their level up by name in Hub.Levels only when they fire */
	public boolean addSafeTask(String level_name, String method_name, float time, Object... params) {
		if (time==0) time = 0.0001f;
		if (mTasks.size() >= MAX_TASK_NUMBER) {
			mTasks.remove(0);
		}
		mTasks.add(new SafeTask(level_name, method_name, time, params));
		return true;
	}
	
	/**
	 * Resolves the method now, with the same boxed-to-primitive mapping as SafeTask, so a missing
	 * method returns false at once rather than when the delay ends.
	 */
	public boolean addTask(Object obj, String method_name, float time, Object... params) {
		Method m;
		Class[] param_types = null;
		if (params != null) {
			if (params.length > 0) {
				param_types = new Class[params.length];
			}
			for (int n=0; n<params.length; n++) {
				Class c = params[n].getClass();
				if (c == Integer.class) c = int.class; else
				if (c == Float.class) c = float.class; else
				if (c == Boolean.class) c = Boolean.TYPE; else
				if (c == Double.class) c = Double.TYPE; else
				if (c == Short.class) c = Short.TYPE; else
				if (c == Long.class) c = Long.TYPE; else
				if (c == Byte.class) c = Byte.TYPE; else
				if (c == Character.class) c = Character.TYPE;
				param_types[n] = c;
			}
		}
		try {
        	m = obj.getClass().getDeclaredMethod(method_name, param_types);
			if (time==0) time = 0.0001f;
		} catch (SecurityException e1) {
			System.out.println("Object " + obj + " - method (" + method_name + "): SecurityException");
			return false;
		} catch (NoSuchMethodException e1) {
			System.out.println("Object " + obj + " has no such method (" + method_name + "@" + params.length + ")");
			return false;
		}
		if (mTasks.size() >= MAX_TASK_NUMBER) {
			mTasks.remove(0);
		}	
		mTasks.add(new Task(obj, m, time, params));
		return true;
	}
	
	/**
	 * A String argument is taken as a level name. Task entries are matched against the level it
	 * resolves to, SafeTask entries against the given String by reference, and InlineTask owners
	 * against the argument itself. A non-String argument never removes SafeTask entries, and a
	 * name with no level removes nothing. The scan restarts after each removal because removing
	 * shifts the later indices.
	 */
	public void killAllObjectTasks(Object obj) {
		boolean exit;
		Object gl = obj;
		if (obj instanceof String) {
			gl = Hub.Levels.get((String)obj);
		}
		if (gl!=null) {
			do {
				exit = true;
				for (int n=0; n<mTasks.size(); n++) {
					if (mTasks.get(n) instanceof Task) {
						if (((Task)mTasks.get(n)).obj == gl) {
							mTasks.remove(mTasks.get(n));
							exit = false;
							break;
						}
					} else 
					if (mTasks.get(n) instanceof SafeTask) {
						if (obj instanceof String) {
							if (((SafeTask)mTasks.get(n)).obj == obj) {
								mTasks.remove(mTasks.get(n));
								exit = false;
								break;
							}
						}
					} else
					if (mTasks.get(n) instanceof InlineTask) {
						if (((InlineTask)mTasks.get(n)).owner == obj) {
							mTasks.remove(mTasks.get(n));
							exit = false;
							break;
						}
					}
				}
			} while (!exit);
		}
	}

	/**
	 * Matches entries as killAllObjectTasks does, limited further to the given method name;
	 * InlineTask entries are left alone.
	 */
	public void killAllMethodTasks(Object obj, String method_name) {
		boolean exit;
		Object gl = obj;
		if (obj instanceof String) {
			gl = Hub.Levels.get((String)obj);
		}
		if (gl!=null) {
			do {
				exit = true;
				for (int n=0; n<mTasks.size(); n++) {
					if (mTasks.get(n) instanceof Task) {
						if (((Task)mTasks.get(n)).obj == gl) {
							if (((Task)mTasks.get(n)).method.getName().equals(method_name)) {
								mTasks.remove(mTasks.get(n));
								exit = false;
								break;
							}
						}
					} else
					if (mTasks.get(n) instanceof SafeTask) {
						if (obj instanceof String) {
							if (((SafeTask)mTasks.get(n)).obj == obj) {
								if (((SafeTask)mTasks.get(n)).method.equals(method_name)) {
									mTasks.remove(mTasks.get(n));
									exit = false;
									break;
								}
							}
						}
					}
				}	
			} while (!exit);
		}
		//no InlineTask method here cuz inline methods can't be checked by their name
	}

	/**
	 * Also requires the stored argument count to equal param_count, with no arguments counting as
	 * 0.
	 */
	public void killAllMethodTasks(Object obj, String method_name, int param_count) {
		boolean exit;
		Object gl = obj;
		if (obj instanceof String) {
			gl = Hub.Levels.get((String)obj);
		}
		if (gl!=null) {
			do {
				exit = true;
				for (int n=0; n<mTasks.size(); n++) {
					if (mTasks.get(n) instanceof Task) {
						if (((Task)mTasks.get(n)).obj == gl) {
							if (((Task)mTasks.get(n)).method.getName().equals(method_name)) {
								Object[] task_args = ((Task)mTasks.get(n)).args;
								if ((task_args == null ? 0 : task_args.length) == param_count) {
									mTasks.remove(mTasks.get(n));
									exit = false;
									break;
								}
							}
						}
					} else
					if (mTasks.get(n) instanceof SafeTask) {
						if (obj instanceof String) {
							if (((SafeTask)mTasks.get(n)).obj == obj) {
								if (((SafeTask)mTasks.get(n)).method.equals(method_name)) {
									Object[] task_args = ((SafeTask)mTasks.get(n)).args;
									if ((task_args == null ? 0 : task_args.length) == param_count) {
										mTasks.remove(mTasks.get(n));
										exit = false;
										break;
									}
								}
							}
						}
					}
				}
			} while (!exit);
		}
		//no InlineTask method here cuz inline methods can't be checked by their name
	}
	
	public void killAll() {
		mTasks.clear();
	}

	/**
	 * Updates every task first, then removes every task at zero in a separate sweep that restarts
	 * after each removal. The first loop rereads the size, so a task added by a firing callback is
	 * also updated in the same pass.
	 */
	public void process(float time_quant) {
		if (mTasks.size()==0) return;
		boolean exit;
		for (int n=0; n<mTasks.size(); n++) {
			mTasks.get(n).update(time_quant);
		}
		do {
			exit = true;
			for (int n=0; n<mTasks.size(); n++) {
				if (mTasks.get(n).time_remaining == 0) {
					mTasks.remove(mTasks.get(n));
					exit = false;
					break;
				}
			}
		} while (!exit);
	}
}
