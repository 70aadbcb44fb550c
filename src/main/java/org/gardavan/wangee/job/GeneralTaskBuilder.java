/*
 * Turns one job into a one-element task list by copying the job's id, type, owner, priority,
 * expected runtime and payload into a new general task. It then runs a build hook. The hook is
 * empty here, so subclasses can override it to add details from the environment properties.
 */
package org.gardavan.wangee.job;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

public class GeneralTaskBuilder implements GeeTaskBuildable {
	protected GeeJob job;

	/**
	 * A null job fails at once with a NullPointerException from Validate.notNull, so createGeeTask
	 * can read the job without a null check.
	 */
	public GeneralTaskBuilder(GeeJob job) {
		Validate.notNull(job, "job is null!");
		this.job = job;
	}

	@Override
	public List<GeeTask> buildTasks(Map<String, Object> envProps) {
		List<GeeTask> tasks = new LinkedList<GeeTask>();
		GeeTask task = createGeeTask(job);
		buildGeeTask(task, envProps);
		tasks.add(task);
		return tasks;
	}

	protected GeeTask createGeeTask(GeeJob job) {
		GeneralGeeTask task = new GeneralGeeTask();
		task.setJobId(job.getJobId());
		task.setJobType(job.getJobType());
		task.setOwner(job.getOwner());
		task.setPriority(job.getPriority());
		task.setMaxExpectedRuntime(job.getMaxExpectedRuntime());
		task.setPayload(job.getPayload());
		return task;
	}

	/**
	 * This is a no-op hook called after the fields are copied and before the task is added, so
	 * envProps have no effect unless a subclass overrides it.
	 */
	protected void buildGeeTask(GeeTask task, Map<String, Object> envProps) {
	}

}
