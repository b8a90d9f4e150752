package com.ralvirex.cyprexx.reophoto.database;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;

import java.sql.SQLException;
import java.util.List;

/**
 * This class provides all of the methods that are involved with queries
 * relating to the Tasks table.
 *
 */
public class TaskManager {
	/**
	 * Wraps the Task DAO of the shared DataManager helper. Deletes also remove the notes and
	 * photos attached to a task.
	 */
	DataManager dm;
	TMApplication app;
	
	public TaskManager(TMApplication a) {
		DataManager.init(a);
		dm = DataManager.getInstance();
		
		app = a;
	}
	
	
	/**
	 *  Add a new task to database.
	 * @param task - A task object to added to database.
	 * @return int number of lines changed
	 */
	public int addTask(Task task) {
		int result;
		try {
			result = dm.getHelper().getTaskDao().createOrUpdate(task).getNumLinesChanged(); // createOrUpdate()
		} catch (SQLException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * This method updates a task in the database.
	 * @param task - A task to update.
	 */
	public void updateTask(Task task) {
		try {
			dm.getHelper().getTaskDao().update(task);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method deletes a task from the database.
	 * @param task - A task to delete.
	 * @return int number of lines changed
	 */

	public int deleteTask(Task task) {
		int result;
		try {
			// Look for all subtask that need to be deleted first
			CloseableIterator<Task> iterator = dm.getHelper().getTaskDao().closeableIterator();
			
			try {
				while (iterator.hasNext()) {
					Task subTask = iterator.next();
					
					if (subTask.getParentTask() != null) {
						// Children are matched by id, not by Task.equals.
						if (subTask.getParentTask().getId() == task.getId()) {
							cascadeDeleteTask(subTask);
							// The subtask row itself goes too.
							iterator.remove();
						}
					}
				}
			}
			finally {
				// The iterator is closed in finally, so the cursor is released even if the loop
				// throws.
				iterator.close();
			}

			// Now delete parent task
			cascadeDeleteTask(task);
			result = dm.getHelper().getTaskDao().delete(task);
		} catch (SQLException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * This method queries for all tasks in the database.
	 * @return list of Task objects
	 */
	public List<Task> getAllTasks() {
		List<Task> tasks = null;
		try {
			tasks = dm.getHelper().getTaskDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tasks;
	}
	
	/**
	 * This method queries for a task from its primary key.
	 * @param id - A task's primary id to query
	 * @return A task object that contains all data in database
	 */
	public Task getTaskWithId(int id) {
		Task t = null;
		try {
			t = dm.getHelper().getTaskDao().queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace(); // SQL select
		}
		return t;
	}
	
	/**
	 * This method queries for a task from its id in the server
	 * @param id - A servers id to query
	 * @return A Task object that contains all data in database
	 */
	public Task getTaskWithServerId(int id) {
		Task t = null;
		
		try {
			// Prepared fields with server id
			PreparedQuery<Task> pqt = dm.getHelper().getTaskDao().queryBuilder().where().eq("serverId", id).prepare();
			
			t = dm.getHelper().getTaskDao().queryForFirst(pqt);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return t;
	}
	
	/**
	 * This method queries for all tasks that have a particular job attached and are not subtasks to other tasks.
	 * @param   job - Job for which tasks are queried
	 * @return  list of all tasks that belong to the job
	 */
	public List<Task> getTasksForJobOnly(Job job) {
		List<Task> tasks = null;
		
		try {
			// A null parentTask_id keeps only the job's top-level tasks, not subtasks.
			tasks = dm.getHelper().getTaskDao().queryBuilder().where().eq("job_id", job).and().isNull("parentTask_id").query();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return tasks;
	}
	
	/**
	 * This method queries for all tasks that have a particular task attached, i.e. 
	 *     queries all possible subtasks for a task.
	 * @param   task - Task for which tasks are queried
	 * @return  list of all tasks that belong to this task
	 */
	public List<Task> getTasksForTask(Task task) {
		List<Task> tasks = null;
		
		try {
			// Returns direct subtasks only, one level down.
			tasks = dm.getHelper().getTaskDao().queryBuilder().where().eq("parentTask_id", task).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return tasks;
	}
	
	/**
	 * Removes the notes and photos of a task but leaves the Task row itself. A SQLException is
	 * swallowed without a log, so a partial cascade is not visible to the caller.
	 */
	private void cascadeDeleteTask(Task task) {
		try {
			// Cascade Notes Delete
			DeleteBuilder<Note, Integer> dbn = dm.getHelper().getNoteDao().deleteBuilder();
			dbn.where().eq("task_id", task.getId());
			dm.getHelper().getNoteDao().delete(dbn.prepare());

			/* Cascade Photo Delete */
			CloseableIterator<Photo> iterator = dm.getHelper().getPhotoDao().closeableIterator();
			
			try {
				while (iterator.hasNext()) {
					Photo photo = iterator.next();
					
					if (photo.getTask() != null) {
						if (photo.getTask().getId() == task.getId()) {
							app.deletePhoto(photo);
						}
					}
				}
			}
			finally {
				iterator.close();
			}
		} catch (SQLException e) {
		}
		
		
	}
}
